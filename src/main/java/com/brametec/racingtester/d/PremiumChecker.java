/*
 * Answers false to every premium query; the constructor keeps neither argument.
 */
package com.brametec.racingtester.d;

import android.app.Activity;

public class PremiumChecker {
	
	public PremiumChecker(Activity activity, Callback callback){
	}
	
	public boolean isPremium(){
		
		return false;
		
	}
}
