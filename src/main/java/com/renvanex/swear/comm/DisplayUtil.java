/*
 * Holds screen density, scaled density and window size in static fields filled by the setters. It
 * converts between px, dp and sp with those stored factors, which stay 0 until the setters run.
 */
package com.renvanex.swear.comm;

public class DisplayUtil {
	public static float density =0;
	public static float scaledDensity =0;
	public static int Winwidth = 0;
	public static int Winheight = 0;
	public static void setDensity(float d){
		DisplayUtil.density = d;
	}
	
	public static void setScaledDensity(float d){
		DisplayUtil.scaledDensity = d;
	}

	public static void setWinSize(int Wwidth, int Wheight){
		DisplayUtil.Winwidth = Wwidth;
		DisplayUtil.Winheight = Wheight;
	}

    /** 
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp 
     */  
    public static int px2dip(float pxValue) {  
        // Adding 0.5 before the int cast rounds positive values half up. For example, px 75 at
        // density 2.0 gives 37.5 + 0.5 = 38. With density still 0 the division gives Infinity,
        // which the cast turns into Integer.MAX_VALUE.
        return (int) (pxValue / density + 0.5f);  
    }  
  
    /** 
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素) 
     */  
    public static int dip2px(float dpValue) { 
        // For example, dp 10 at density 1.5 gives 15.0 + 0.5 = 15.5, which the cast truncates to
        // 15.
        return (int) (dpValue * density + 0.5f); 
    } 
    
    /** 
     * 根据手机的分辨率从 px(像素) 的单位 转成为 sp 
     */  
    public static int px2sp(float pxValue) {  
        // Uses scaledDensity, which reflects the user's font scale, rather than density. The same
        // rounding and zero case apply as in px2dip.
        return (int) (pxValue / scaledDensity + 0.5f);  
    }  
  
    /** 
     * 根据手机的分辨率从 sp 的单位 转成为 px(像素) 
     */  
    public static int sp2px(float spValue) { 
        return (int) (spValue * scaledDensity + 0.5f); 
    } 
}
