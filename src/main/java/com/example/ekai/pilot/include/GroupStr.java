/*
 * Builds a localised group label from the app's current locale, using simplified or traditional
 * Chinese for the zh regions and English otherwise.
 */
package com.example.ekai.pilot.include;

import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class GroupStr {
	/**
	 * This has a return type, so it is an ordinary method rather than a constructor. It needs the
	 * context that Declare stores in onCreate, and it returns 第N组 for zh-CN, 第N組 for zh-TW or
	 * zh-HK, and "Group N" otherwise.
	 */
	public String GroupStr(String pos){
		Declare declare = new Declare();
		Resources resources = declare.getmContext().getResources();
		Configuration c = resources.getConfiguration();
		Locale l = c.locale;
		String language = l.getLanguage();
		if (language.endsWith("zh") && l.getCountry().endsWith("CN")){
			return "第"+pos+"组";
		}else if (language.endsWith("zh") && ( l.getCountry().endsWith("TW") || l.getCountry().endsWith("HK") ) ){
			return "第"+pos+"組";
		}else {
			return "Group "+ pos;
		}
	}
}
