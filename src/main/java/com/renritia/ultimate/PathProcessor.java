/*
 * Static helpers convert between GPS text and numbers. An NMEA GPGGA sentence is split into time
 * and position values in a Bundle, and degree-minute values become decimal degrees. Decimal
 * degrees become a degree-minute-second label, and a count of seconds becomes hour, minute and
 * second.
 */
package com.renritia.ultimate;

import android.os.Bundle;
import android.util.Log;

public class PathProcessor {
	public static Bundle getDetailsFromString( String gpggaData )
	{
		String array[] = gpggaData.split(",");
		// The sentence must split into exactly 15 fields, or null is returned. The time field
		// needs at least nine characters; for example, "123519.00" gives 12, 35 and 19.0.
		if (array.length != 15) {
			Log.i("PathProcessor", "Error in GPGGA data: " + array.length);
			return null;
		}
		String time = array[1];
		int hour = Integer.parseInt(time.substring(0, 2));
		int minute = Integer.parseInt(time.substring(2, 4));
		double second = Double.parseDouble(time.substring(4, 9));
		Bundle b;
		// With an empty latitude or longitude, only the three time keys are set and the position
		// keys are absent.
		if (array[2].length() == 0 || array[4].length() == 0)
		{
			b =  new Bundle();
			b.putInt("hour", hour);
			b.putInt("minute", minute);
			b.putDouble("second", second);
			return b;
		}
		else
		{
			double longitude = Double.parseDouble(array[4]);
			longitude = PathProcessor.convertGGPGAToLatLong (longitude);
	
			double latitude = Double.parseDouble(array[2]);
			latitude = PathProcessor.convertGGPGAToLatLong (latitude);
	
			double altitude = Double.parseDouble(array[9]);
	
			if (array[5].equals("W"))
				longitude = -longitude;
			if (array[3].equals("S"))
				latitude = -latitude;
	
			b =  new Bundle();
			b.putInt("hour", hour);
			b.putInt("minute", minute);
			b.putDouble("second", second);
			b.putDouble("longitude", longitude);
			b.putDouble("latitude", latitude);
			b.putDouble("altitude", altitude);
			
			return b;
		}
	}
	
	public static double convertGGPGAToLatLong ( double gpgga )
	{
		// The input is degrees times 100 plus minutes. Multiplying the fractional part by 5/3
		// equals dividing the minutes by 60; for example, 4916.45 gives 49 + 0.1645·5/3 =
		// 49.27417.
		double temp = gpgga  / 100.0;
		int degree = (int) temp;
		double minute = temp - degree;
		minute = minute * (5.0 / 3.0);
		temp = degree + minute;
	
		return temp;
	}
	
	public static String convertGeoToMinutes ( double geo, boolean isLat )
	{
		int degree;
		int minute;
		double second;
		String minuteString;
		String letter;
	
		if (isLat)
		{
			if ( geo < 0 )
			{
				geo = -geo;
				letter = "S";
			}
			else
			{
				letter = "N";
			}
		}
		else
		{
			if ( geo < 0 )
			{
				geo = -geo;
				letter = "W";
			}
			else
			{
				letter = "E";
			}
		}
	
		degree = (int) geo;
		geo -= degree;
		minute = (int) (geo * 60);
		// For example, 49.27417 gives 49 degrees, 16 minutes and about 27.0 seconds, followed by
		// "N" when isLat is true.
		second = (geo - minute / 60.0 ) * 3600.0;
	
		minuteString = String.format("%02dº%02d'%02.02f\"", degree, minute, second); 
		minuteString = minuteString + letter;
	
		return minuteString;
	}
	
	public static Bundle convertTimeToDictionary ( double time )
	{
		int hour, minute;
		double second;
	
		// Whole hours, then whole minutes, are subtracted before the next unit is taken; for
		// example, 3725.5 gives hour 1, minute 2 and second 5.5.
		hour = (int) time / 3600;
		time -= hour * 3600;
		minute = (int) time / 60;
		time -= minute * 60;
		second = time;
		
		Bundle b = new Bundle();
		b.putInt("hour", hour);
		b.putInt("minute", minute);
		b.putDouble("second", second);
		
		return b;
	}
}
