/*
 * Turns a Bitmap into JPEG bytes and then into a Base64 string escaped for a JSON string literal.
 * It also keeps static Base64 alphabet tables and small character tests that read them. The static
 * initializer fills the tables when the class loads, so isBase64Char needs no setup.
 */
package app.camera;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Base64Codec {
    public static byte[] DECODE_TABLE = new byte[128];
    public static char[] ENCODE_TABLE = new char[64];

    /**
     * Returns null when the bitmap is null or writing the stream fails. Quality 100 keeps the most
     * JPEG detail at the largest size.
     */
    public static String encodeBitmapToBase64(Bitmap bitmap){
        String result = null;
        ByteArrayOutputStream bos = null;
        try {
            if(null != bitmap){
                bos = new ByteArrayOutputStream();

                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();
                bos.close();

                byte[] bitmapBytes = bos.toByteArray();
                // DEFAULT wraps the output with newline characters, and the escaping loop below
                // turns each one into a literal backslash-n pair.
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        }catch (IOException e){
            e.printStackTrace();
        }finally{
            if(bos != null){
                try {
                    bos.flush();
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (result == null) {
            return null;
        }
        // Escape characters that are special inside JSON strings
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < result.length(); i++) {
            char c = result.charAt(i);
            switch (c) {
                case '\b':
                    buffer.append("\\b");
                    break;
                case '\f':
                    buffer.append("\\f");
                    break;
                case '\n':
                    buffer.append("\\n");
                    break;
                case '\r':
                    buffer.append("\\r");
                    break;
                case '\t':
                    buffer.append("\\t");
                    break;
                case '\"':
                    buffer.append("\\\"");
                    break;
                // The Base64 alphabet contains the slash, so most results change here, and a
                // reader must undo the JSON escaping before Base64-decoding.
                case '/':
                    buffer.append("\\/");
                    break;
                default:
                    buffer.append(c);
            }
        }
        return buffer.toString();
    }

    /**
     * matches() needs the whole string to be letters, so the trailing $ adds nothing, and an empty
     * string returns false because + needs at least one letter.
     */
    public static boolean isAlphabetic(String s) {
        Pattern p = Pattern.compile("[a-zA-Z]+$");
        Matcher m = p.matcher(s);
        return m.matches();
    }

    public static boolean isPadding(char ch) {
        return ch == '=';
    }

    /**
     * The ch < 128 test must run first so the table index stays in range. Padding '=' maps to -1
     * and so returns false here, which is why isPadding is separate.
     */
    public static boolean isBase64Char(char ch) {
        return (ch < 128 && DECODE_TABLE[ch] != -1);
    }

    // Builds the Base64 alphabet lookup tables
    static {
        // Every slot starts at -1 so characters outside the alphabet are rejected. Then uppercase
        // letters take 0–25, lowercase 26–51, digits 52–61 and the two symbols 62 and 63.
        // ENCODE_TABLE is the inverse: ENCODE_TABLE[27] is 'b', and DECODE_TABLE['b'] is 27.
        int i;
        for (i = 0; i < 128; i++) {
            DECODE_TABLE[i] = -1;
        }
        for (i = 90; i >= 65; i--) {
            DECODE_TABLE[i] = (byte) (i - 65);
        }
        for (i = 122; i >= 97; i--) {
            DECODE_TABLE[i] = (byte) (i - 97 + 26);
        }
        for (i = 57; i >= 48; i--) {
            DECODE_TABLE[i] = (byte) (i - 48 + 52);
        }
        DECODE_TABLE[43] = 62;
        DECODE_TABLE[47] = 63;
        for (i = 0; i <= 25; i++) {
            ENCODE_TABLE[i] = (char) ('A' + i);
        }
        for (i = 26; i <= 51; i++) {
            ENCODE_TABLE[i] = (char) ((97 + i) - 26);
        }
        for (i = 52; i <= 61; i++) {
            ENCODE_TABLE[i] = (char) ((48 + i) - 52);
        }
        ENCODE_TABLE[62] = (char) 43;
        ENCODE_TABLE[63] = (char) 47;
    }
}
