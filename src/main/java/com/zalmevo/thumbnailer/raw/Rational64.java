/*
 * Holds a long pair and renders _deno divided by _num as a float or as text, so _deno 1 over _num
 * 250 gives 0.004 or "1/250". The text forms use hasRest to choose between a whole quotient and
 * the raw pair.
 */
package com.zalmevo.thumbnailer.raw;

public class Rational64 {
	protected long _num = 0;
	protected long _deno = 0;
	
	public Rational64( long num, long deno ) {
		this._num = num;
		this._deno = deno;
	}
	
	public void SetNum( long num ) {
		this._num = num;
	}
	
	public void SetDeno( long deno ) {
		this._deno = deno;
	}
	
	public long GetNum( ) {
		return _num;
	}
	
	public long GetDeno( ) {
		return _deno;
	} 
	
	/**
	 * Zero _num yields 0.0 and skips the division.
	 */
	public float GetRational( ) {
		float fRet = 0.0f;
		if( _num != 0 )
			fRet = (float) _deno / _num;
		return fRet;
	}
	
	/**
	 * Empty when either part is zero, and just _deno when _num is 1. Otherwise _deno 10 over _num
	 * 2500 gives "1/250", 6 over 2 gives "3", and 3 over 2 gives "3/2".
	 */
	public String GetRational_s1() {
	    String sRet = "";
		if( _deno != 0 && _num != 0 ){
		    if( _num != 1 ){
		        if( _num > _deno ){
		            if( hasRest(_deno,_num) ){
		                sRet = _deno + "/" + _num;
		            } else {
		                long div = _num/_deno;
		                sRet = "1/" + div;
		            }
		        } else { 
		            if( hasRest(_deno,_num) ){
                        sRet = _deno + "/" + _num;
                    } else {
                        long div = _deno/_num;
                        sRet = "" + div;
                    }
		        }
		    } else {
		        sRet = String.valueOf(_deno);
		    }
		}
        return sRet;
	}
	
	public String GetRational_s2() {
        // Stays "-" when deno or num is zero.
        String sRet = "-";
        if( _deno != 0 && _num != 0 ){
            if( _num != 1 ){
                float f = (float) _deno / (float)_num;
                // Rounds to one decimal, so 1 over 3 becomes 0.3.
                float f1 = ( (float) Math.round(f*10.0f)/10.0f);
                sRet = String.valueOf(  f1 );
            } else {
                sRet = String.valueOf(_deno);
            }
        }
        // A zero quotient "0.0" becomes "0", and 4 over 2 becomes "2".
        if( sRet.endsWith(".0"))
            sRet = sRet.substring(0, sRet.length()-2);
        return sRet;
    }
	
	/**
	 * True when the larger argument divided by the smaller one is not whole, judged by comparing
	 * the float and long quotients.
	 */
	public static boolean hasRest(long deno, long num ){
	    boolean bRet = false;
	    
	    if( deno == 0 ) {
	        bRet = true;
	    } else if( num > deno ){
	        float divF = (float)num/(float)deno;
	        long divL = num/deno;
	        if( divF != divL )
	            bRet = true;
	    } else {
	        float divF = (float)deno/(float)num;
            long divL = deno/num;
            if( divF != divL )
                bRet = true;
	    }
	    return bRet;
	}

}
