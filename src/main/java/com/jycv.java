/*
 * Wraps the native library jycv-android to find QR codes and tag rectangles in Android bitmaps.
 * Each helper copies a Bitmap's pixels into a row-major int array with getPixels and passes it,
 * with width and height, to a native method. Most helpers parse the native JSON reply into a Map.
 * The reply's result field is the status, and on "0" the arrays of x, y, width and height become
 * Rects. The constructor pushes the ratio settings into native code through setqc and
 * setCaculatePara, and setParams updates the calculation settings later. The static initializer
 * loads the library when the class is initialized, before any native call.
 */
package com;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class jycv {
	/**
	 * qrRatio and tagRatio are sent to native code by the constructor and are passed again to
	 * decodeQrCode, findTagRect1, findTagRect1str and checkQrGroup.
	 */
	public double qrRatio=2.5;
	public double tagRatio=0.1;
	public double qrThreshold=0.15;
	public double tagDistance=3.0;
	/**
	 * tolerance, minScale, maxScale and level reach native code only through setCaculatePara, in
	 * the constructor and in setParams.
	 */
	public double tolerance=0.3;
	public double minScale	=1.0;
	public double maxScale	=1.5;
	
	public int	level=2;
	/**
	 * setParams assigns this only while it still equals "". After a non-empty value is stored,
	 * later calls keep sending that first value.
	 */
	public String	paraString="";
	
	public jycv(double qrRatio0,double tagRatio0,double qrThreshold0,double tagDistance0) {
		qrRatio=qrRatio0;
		tagRatio=tagRatio0;		
		qrThreshold=qrThreshold0;
		tagDistance=tagDistance0;
		// setqc receives all four constructor arguments. The calculation settings below are sent
		// with their field defaults and an empty parameter string.
		setqc(qrRatio,tagRatio,qrThreshold,tagDistance);
		setCaculatePara(tolerance,minScale ,maxScale,level,"");
	}

	public final native String getQrCode1(int[] data, int width, int height);
	
	public final native String qrcodeDecode1(String qrcodestr, int[] data, int width,
	 		int height,double qrRatio,double tagRatio,double theThreshold);

	public final native String qrcodeDecode2(String qrcodestr, int[] data, int width,
			 		int height,int slfx, int slfy,int slfwidth, int slfheight);

	public final native String qrcodeDecode2R(String qrcodestr, int[] data, int width,
	 		int height,double qrangle,double tagangle,int slfx, int slfy,int slfwidth, int slfheight);

	public final native int qrverify(int[] data1, int width1, int height1,int[] data2, int width2, int height2);

	public final native int qrverifystr(int[] data1, int width1, int height1,String qrstr);
	public final native String CheckTagRect1(int[] data1, int width1, int height1,String qrstr,
			int slfx, int slfy,int slfwidth, int slfheight,int qrx, int qry,int qrwidth, int qrheight,
			double qrRatio,double tagRatio);
	public final native String CheckTagRect2str(int[] data1, int width1, int height1,String qrstr,
			double qrangle,double tagangle,double distance,int slfx, int slfy,int slfwidth, int slfheight,
			int qrx, int qry,int qrwidth, int qrheight);
	public final native String CheckTagRect3(int[] data1, int width1, int height1,String qrstr);
	public final native String CheckTagRect1str(int[] data1, int width1, int height1,String qrstr,
	int slfx, int slfy,int slfwidth, int slfheight,int qrx, int qry,int qrwidth, int qrheight,
	double qrRatio,double tagRatio);
	public final native String isQRCodeGroupVaild(int[] data1, int width1, int height1,double qrRatio,double tagRatio);

	public final native String GetCenterRect(int[] data1, int width1, int height1);

	public final native String setqc(double qrRatio,double tagRatio,double qrThreshold,double tagDistance);

	public final native String setCaculatePara(double p1,double p2,double p3,int l,String ps);
	  
  /**
   * Example: a 640 by 480 bitmap gives a 307200-element pixel array. If the reply is not valid
   * JSON, result becomes "ERR:" plus the parser message and no qrcode entry is added.
   */
  public Map<String, Object> scanQrCode(Bitmap bitmap1) {
	    Map<String, Object> ret = new HashMap<String, Object>();
	    int w1=bitmap1.getWidth();
	    int h1=bitmap1.getHeight();
	    int[] pix1=new int[w1*h1];
	    bitmap1.getPixels(pix1, 0, w1, 0, 0, w1, h1);
	    
	    String result=getQrCode1(pix1,w1,h1);

		try {
			JSONObject lo;			
			lo = new JSONObject(result);
			String rslt=lo.optString("result");
			String qrcodestr=lo.optString("qrcode");
		    ret.put("result", rslt);
		    ret.put("qrcode", qrcodestr);			
		} catch (JSONException e) {
			ret.put("result", "ERR:"+e.getMessage());
		}

		return ret;
  }

  public Map<String, Object> decodeQrCode(String qrcodestr,Bitmap bitmap) {
	    Map<String, Object> ret = new HashMap<String, Object>();
	    int w1=bitmap.getWidth();
	    int h1=bitmap.getHeight();
	    int[] pix1=new int[w1*h1];
	    bitmap.getPixels(pix1, 0, w1, 0, 0, w1, h1);
	    
	    // The last argument is the fixed value 0.05, not the qrThreshold field.
	    String result=qrcodeDecode1(qrcodestr,pix1,w1,h1,qrRatio,tagRatio,0.05);

		try {
			JSONObject lo;			
			lo = new JSONObject(result);
			String rslt=lo.optString("result");
		    ret.put("result", rslt);
		    if(rslt.equals("0")) {
		    	ret.put("qrcode", qrcodestr);
		    	JSONArray lr=lo.optJSONArray("qrrect");
				// Turns x, y, width and height into left, top, right and bottom. Example: [10, 20,
				// 100, 50] becomes Rect(10, 20, 110, 70). Each element is cast to int, so the
				// reply must hold integers there.
				Rect r1=new Rect((int)lr.get(0), (int)lr.get(1), (int)lr.get(0)+(int)lr.get(2), (int)lr.get(1)+(int)lr.get(3));
			    ret.put("qrrect", r1);
		    	JSONArray lt=lo.optJSONArray("tagrect");
				Rect r2=new Rect((int)lt.get(0), (int)lt.get(1), (int)lt.get(0)+(int)lt.get(2), (int)lt.get(1)+(int)lt.get(3));
			    ret.put("tagrect", r2);		    	
		    }
		} catch (JSONException e) {
			ret.put("result", "ERR:"+e.getMessage());
		}

		return ret;
  }

  public Map<String, Object> decodeTag(String qrcodestr,Bitmap bitmap,Rect rect) {
	    Map<String, Object> ret = new HashMap<String, Object>();
	    int w1=bitmap.getWidth();
	    int h1=bitmap.getHeight();
	    int[] pix1=new int[w1*h1];
	    bitmap.getPixels(pix1, 0, w1, 0, 0, w1, h1);
	    
	    // Converts the Rect back into x, y, width and height, which is the form the native methods
	    // take.
	    String result=qrcodeDecode2(qrcodestr,pix1,w1,h1,rect.left,rect.top,rect.right-rect.left,rect.bottom-rect.top);

		try {
			JSONObject lo;			
			lo = new JSONObject(result);
			String rslt=lo.optString("result");
		    ret.put("result", rslt);
		    if(rslt.equals("0")) {
		    	JSONArray lt=lo.optJSONArray("tagrect");
				Rect r2=new Rect((int)lt.get(0), (int)lt.get(1), (int)lt.get(0)+(int)lt.get(2), (int)lt.get(1)+(int)lt.get(3));
			    ret.put("tagrect", r2);
			    // optDouble yields NaN when a key is absent. The qrangle, tagangle and distance
			    // values have the same meaning as the angle and distance parameters of
			    // decodeTagWithAngle and findTagRect2str.
			    ret.put("qrangle", lo.optDouble("qrangle"));
			    ret.put("tagangle", lo.optDouble("tagangle"));
			    ret.put("distance", lo.optDouble("distance"));
		    }
		} catch (JSONException e) {
			ret.put("result", "ERR:"+e.getMessage());
		}

		return ret;
  }

  /**
   * Like decodeTag, but the caller supplies both angles to native code. Only tagrect and qrangle
   * are copied from the reply.
   */
  public Map<String, Object> decodeTagWithAngle(String qrcodestr,Bitmap bitmap,Rect rect,double angle,double tagangle) {
	    Map<String, Object> ret = new HashMap<String, Object>();
	    int w1=bitmap.getWidth();
	    int h1=bitmap.getHeight();
	    int[] pix1=new int[w1*h1];
	    bitmap.getPixels(pix1, 0, w1, 0, 0, w1, h1);
	    
	    String result=qrcodeDecode2R(qrcodestr,pix1,w1,h1,angle,tagangle,rect.left,rect.top,rect.right-rect.left,rect.bottom-rect.top);

		try {
			JSONObject lo;			
			lo = new JSONObject(result);
			String rslt=lo.optString("result");
		    ret.put("result", rslt);
		    if(rslt.equals("0")) {
		    	JSONArray lt=lo.optJSONArray("tagrect");
				Rect r2=new Rect((int)lt.get(0), (int)lt.get(1), (int)lt.get(0)+(int)lt.get(2), (int)lt.get(1)+(int)lt.get(3));
			    ret.put("tagrect", r2);
			    ret.put("qrangle", lo.optDouble("qrangle"));
		    }
		} catch (JSONException e) {
			ret.put("result", "ERR:"+e.getMessage());
		}

		return ret;
 }

    /**
     * Returns the native JSON string as it is, without parsing. Both rects are sent as x, y, width
     * and height, followed by the current qrRatio and tagRatio.
     */
    public String findTagRect1(Bitmap bitmap,String tag,Rect slfrect,Rect qrrect) {
 	    int w1=bitmap.getWidth();
 	    int h1=bitmap.getHeight();
 	    int[] pix1=new int[w1*h1];
 	    bitmap.getPixels(pix1, 0, w1, 0, 0, w1, h1);	 	    
 	    return CheckTagRect1(pix1,w1,h1,tag,slfrect.left,slfrect.top,slfrect.right-slfrect.left,slfrect.bottom-slfrect.top,qrrect.left,qrrect.top,qrrect.right-qrrect.left,qrrect.bottom-qrrect.top,qrRatio,tagRatio);
    }

    public String findTagRect1str(Bitmap bitmap,String qrcodestr,Rect slfrect,Rect qrrect) {
 	    int w1=bitmap.getWidth();
 	    int h1=bitmap.getHeight();
 	    int[] pix1=new int[w1*h1];
 	    bitmap.getPixels(pix1, 0, w1, 0, 0, w1, h1);	 	    
 	    return CheckTagRect1str(pix1,w1,h1,qrcodestr,slfrect.left,slfrect.top,slfrect.right-slfrect.left,slfrect.bottom-slfrect.top,qrrect.left,qrrect.top,qrrect.right-qrrect.left,qrrect.bottom-qrrect.top,qrRatio,tagRatio);
    }

    /**
     * Sends the caller's angles and distance instead of the ratio fields, and returns the native
     * string unparsed.
     */
    public String findTagRect2str(Bitmap bitmap,String qrcodestr,double qrAngle,double tagangle,double tagdistance,Rect slfrect,Rect qrrect) {
 	    int w1=bitmap.getWidth();
 	    int h1=bitmap.getHeight();
 	    int[] pix1=new int[w1*h1];
 	    bitmap.getPixels(pix1, 0, w1, 0, 0, w1, h1);	 	    
 	    return CheckTagRect2str(pix1,w1,h1,qrcodestr,qrAngle,tagangle,tagdistance,slfrect.left,slfrect.top,slfrect.right-slfrect.left,slfrect.bottom-slfrect.top,qrrect.left,qrrect.top,qrrect.right-qrrect.left,qrrect.bottom-qrrect.top);
    }
    
    /**
     * Passes the current qrRatio and tagRatio and returns the native reply unparsed.
     */
    public String checkQrGroup(Bitmap bitmap) {
 	    int w1=bitmap.getWidth();
 	    int h1=bitmap.getHeight();
 	    int[] pix1=new int[w1*h1];
 	    bitmap.getPixels(pix1, 0, w1, 0, 0, w1, h1);	 	    
 	    String result=isQRCodeGroupVaild(pix1,w1,h1,qrRatio,tagRatio);

    	return	result;
    }
    
    public Map<String, Object> findCenterRect(Bitmap bitmap) {
        Map<String, Object> rtr= new	HashMap<String, Object>();
 	    int w1=bitmap.getWidth();
 	    int h1=bitmap.getHeight();
 	    int[] pix1=new int[w1*h1];
 	    bitmap.getPixels(pix1, 0, w1, 0, 0, w1, h1);	 	    
 	    String result=GetCenterRect(pix1,w1,h1);
 		try {
			JSONObject lo;			
			lo = new JSONObject(result);
			String rslt=lo.optString("result");
		    rtr.put("result", rslt);
		    
		    // The native reply names the rectangle qrrect, but the map stores it under the key
		    // crect.
		    if(rslt.equals("0")) {
		    	JSONArray lr=lo.optJSONArray("qrrect");
				Rect r1=new Rect((int)lr.get(0), (int)lr.get(1), (int)lr.get(0)+(int)lr.get(2), (int)lr.get(1)+(int)lr.get(3));
			    rtr.put("crect", r1);
		    }
 		} catch (JSONException e) {
			rtr.put("result", "ERR:"+e.getMessage());
 		}

    	return	rtr;
    }
    /**
     * Stores the settings in the fields, then sends them to native code right away, with
     * paraString in place of paraStr.
     */
    public void setParams(double _tolerance,double _minScale,double _maxScale,int _level,String paraStr) {
    	tolerance=_tolerance;
    	minScale=_minScale;
    	maxScale=_maxScale;
    	level=_level;
    	if(paraString.equals("")) paraString=paraStr;
    	setCaculatePara(tolerance,minScale ,maxScale,level,paraString);
    	
    }

    static {
        // Runs once, when the class is initialized. If the library cannot be loaded, class
        // initialization fails, so no native method can be reached without it.
        System.loadLibrary("jycv-android");
   }
    
}
