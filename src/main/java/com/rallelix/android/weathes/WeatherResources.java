/*
 * Static lookups from forecast data to Android resource ids. Weather symbol codes map to icon
 * drawables, wind directions in degrees map to one of eight direction drawables, and weekday
 * numbers 0–6 map to short day-name strings for the app and for the widget. Unrecognised symbols
 * and day numbers return -1, while every int wind value returns a drawable.
 */
package com.rallelix.android.weathes;

public class WeatherResources {
	
	
	// weather icon, -1 for an unknown symbol
	public static int getWeatherIcon(String weatherSymbol){
		// This starting value never reaches the return statement, because the final else assigns
		// -1 on the unmatched path.
		int id=R.drawable.n212;
		
		// Symbols are matched exactly and case-sensitively. Most day ("d") and night ("n") codes
		// have separate drawables, but each 4xx pair shares one drawable; for example, both "d421"
		// and "n421" give dn421.
		if (weatherSymbol.equals("d000")) id = R.drawable.d000;		
		else if (weatherSymbol.equals("d100")) id = R.drawable.d100; 
		else if (weatherSymbol.equals("d200")) id = R.drawable.d200; 
		else if (weatherSymbol.equals("d210")) id = R.drawable.d210; 
		else if (weatherSymbol.equals("d211")) id = R.drawable.d211;
		else if (weatherSymbol.equals("d212")) id = R.drawable.d212;
		else if (weatherSymbol.equals("d220")) id = R.drawable.d220;
		else if (weatherSymbol.equals("d221")) id = R.drawable.d221; 
		else if (weatherSymbol.equals("d222")) id = R.drawable.d222;
		else if (weatherSymbol.equals("d240")) id = R.drawable.d240;
		else if (weatherSymbol.equals("d300")) id = R.drawable.d300; 
		else if (weatherSymbol.equals("d310")) id = R.drawable.d310; 
		else if (weatherSymbol.equals("d311")) id = R.drawable.d311;
		else if (weatherSymbol.equals("d312")) id = R.drawable.d312;
		else if (weatherSymbol.equals("d320")) id = R.drawable.d320;
		else if (weatherSymbol.equals("d321")) id = R.drawable.d321; 
		else if (weatherSymbol.equals("d322")) id = R.drawable.d322;
		else if (weatherSymbol.equals("d340")) id = R.drawable.d340;
		else if (weatherSymbol.equals("d400") || weatherSymbol.equals("n400")) id = R.drawable.dn400; 
		else if (weatherSymbol.equals("d410") || weatherSymbol.equals("n410")) id = R.drawable.dn410; 
		else if (weatherSymbol.equals("d411") || weatherSymbol.equals("n411")) id = R.drawable.dn411;
		else if (weatherSymbol.equals("d412") || weatherSymbol.equals("n412")) id = R.drawable.dn412;
		else if (weatherSymbol.equals("d420") || weatherSymbol.equals("n420")) id = R.drawable.dn420;
		else if (weatherSymbol.equals("d421") || weatherSymbol.equals("n421")) id = R.drawable.dn421; 
		else if (weatherSymbol.equals("d422") || weatherSymbol.equals("n422")) id = R.drawable.dn422;
		else if (weatherSymbol.equals("d430") || weatherSymbol.equals("n430")) id = R.drawable.dn430; 
		else if (weatherSymbol.equals("d431") || weatherSymbol.equals("n431")) id = R.drawable.dn431;
		else if (weatherSymbol.equals("d432") || weatherSymbol.equals("n432")) id = R.drawable.dn432;
		else if (weatherSymbol.equals("d440") || weatherSymbol.equals("n440")) id = R.drawable.dn440;
		else if (weatherSymbol.equals("n000")) id = R.drawable.n000; 		
		else if (weatherSymbol.equals("n100")) id = R.drawable.n100; 
		else if (weatherSymbol.equals("n200")) id = R.drawable.n200; 
		else if (weatherSymbol.equals("n210")) id = R.drawable.n210; 
		else if (weatherSymbol.equals("n211")) id = R.drawable.n211;
		else if (weatherSymbol.equals("n212")) id = R.drawable.n212;
		else if (weatherSymbol.equals("n220")) id = R.drawable.n220;
		else if (weatherSymbol.equals("n221")) id = R.drawable.n221; 
		else if (weatherSymbol.equals("n222")) id = R.drawable.n222;
		else if (weatherSymbol.equals("n240")) id = R.drawable.n240;
		else if (weatherSymbol.equals("n300")) id = R.drawable.n300; 
		else if (weatherSymbol.equals("n310")) id = R.drawable.n310; 
		else if (weatherSymbol.equals("n311")) id = R.drawable.n311;
		else if (weatherSymbol.equals("n312")) id = R.drawable.n312;
		else if (weatherSymbol.equals("n320")) id = R.drawable.n320;
		else if (weatherSymbol.equals("n321")) id = R.drawable.n321; 
		else if (weatherSymbol.equals("n322")) id = R.drawable.n322;
		else if (weatherSymbol.equals("n340")) id = R.drawable.n340;
		else id = -1;

		return id;
		
	}	
	
	// wind icon
	public static int getWindIcon(int wind){
		
		// No int leaves this default in place, since the branches below cover every value.
		int id=R.drawable.wind_n; // default id
		
		// The range is split into sectors of about 45 degrees, with north spanning across 0:
		// values of 339 and above, or below 23, give wind_n. Negative values and values over 360
		// also fall into this north case.
		if((wind>338) || (wind<23)){
			id=R.drawable.wind_n;
		} else if ((wind>=23) && (wind<68)) {
			id=R.drawable.wind_ne;
		} else if ((wind>67) && (wind<113)) {
			id=R.drawable.wind_e;
		} else if ((wind>=113) && (wind<158)) {
			id=R.drawable.wind_se;
		} else if ((wind>=158) && (wind<203)) {
			id=R.drawable.wind_s;
		} else if ((wind>=203) && (wind<248)) {
			id=R.drawable.wind_sw;
		} else if ((wind>=248) && (wind<293)) {
			id=R.drawable.wind_w;
		} else if ((wind>=293) && (wind<=338)) {
			id=R.drawable.wind_nw;
		}
		
		return id;		
	}
	
	
	// Day text resource id
	public static int getShortDayResId(int shortDay){
		
		int id=-1; // default id
		
		// Only 0–6 map to a string; any other number leaves -1, which is not a valid resource id.
		switch(shortDay){
		case 0: id=R.string.short_day_0;
			break;
		case 1: id=R.string.short_day_1;
			break;
		case 2: id=R.string.short_day_2;
			break;
		case 3: id=R.string.short_day_3;
			break;
		case 4: id=R.string.short_day_4;
			break;
		case 5: id=R.string.short_day_5;
			break;
		case 6: id=R.string.short_day_6;
			break;
		}
		
		return id;
	}
	
	
	// Day text resource id
		public static int getWidgetShortDayResId(int shortDay){
			
			int id=-1; // default id
			
			// Uses the same 0–6 mapping as getShortDayResId but returns the widget's day strings;
			// other numbers give -1.
			switch(shortDay){
			case 0: id=R.string.widget_short_day_0;
				break;
			case 1: id=R.string.widget_short_day_1;
				break;
			case 2: id=R.string.widget_short_day_2;
				break;
			case 3: id=R.string.widget_short_day_3;
				break;
			case 4: id=R.string.widget_short_day_4;
				break;
			case 5: id=R.string.widget_short_day_5;
				break;
			case 6: id=R.string.widget_short_day_6;
				break;
			}
			
			return id;
		}

}
