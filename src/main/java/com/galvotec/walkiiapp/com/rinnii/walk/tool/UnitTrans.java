/*
 * Unit conversions and formatting for workout data: meters to kilometers, seconds to minutes, pace
 * as a number or as a minutes'seconds'' string, percentage progress, the great-circle distance
 * between GPS points, and BMI. Most conversions truncate with integer arithmetic before the final
 * float division, so results are cut, not rounded.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

public class UnitTrans {

	
	public  Float MeterToKm(int meter){
		// Truncates to two decimals. For example, 1234 gives 123400/1000 = 123, then 1.23.
		return  meter * 100 / 1000 / 100.0f;
	}
	
	public  Float MeterToKm2(int meter){
		// Truncates to one decimal. For example, 1234 gives 12, then 1.2.
		return  meter  / 100 /10.0f;
	}
	
	public  Float SectoMinute(int seconds){
		// Truncates to one decimal. For example, 125 s gives 1250/60 = 20, then 2.0.
		return seconds * 10 / 60 / 10.0f;
	}
	
	/**
	 * For example, 1000 m in 330 s gives 5.5 minutes over 1.0 km, which is 5.5.
	 */
	public  Float MinKM1( int meter, int seconds){
		// Distances under 10 m convert to 0 km, and returning 0 here avoids dividing by zero.
		if (MeterToKm(meter) == 0)
			return (float)  0;
        // Minutes per km, floored to one decimal.
        return ((int) Math.floor( ( SectoMinute(seconds) / MeterToKm(meter))* 10.0f) / 10.0f) ;
   }
	
	public  String MinKM2( int meter,int  seconds){
		if (MeterToKm(meter) == 0)
			return "0'0''";
		
		int Second2;
		String temp1;
		// Seconds per kilometer, split into minutes and seconds. For example, 1000 m in 330 s
		// gives 330, which becomes "5'30''".
		Second2 = (int) Math.floor((seconds /  MeterToKm(meter))) % 60 ;
		temp1 = (int) Math.floor((seconds / MeterToKm(meter))) / 60  + "'"  ;
		 // Pads single-digit seconds, so 7 becomes "07".
		 if (Second2 < 10)
			 temp1 = temp1 + "0"  + Second2+ "''";
		 else{
			 temp1 = temp1 + Second2+ "''";
		 }
		return temp1;
	}
	
	public Float SpeedToPace(float Speed) {
        // Speed 2 gives 0.5 × 16 = 8.0, truncated to one decimal. A speed of zero returns 0.
        return  (Speed != 0) ? ((int)((1.0f / Speed) * 16.0f * 10.0f) / 10.0f):0.0f;
    }
	
	

    /**
     * Integer percentage of fullvalue, chosen by type. Types 0 and 4 both use distance, and an
     * unlisted type returns 0. For example, 3000 of 10000 gives 30. A fullvalue of 0 throws
     * ArithmeticException.
     */
    public  int getProgress(int fullvalue, int WalkSteps ,int stepSoFar , int DistanceSoFar,int calorieSoFar,int timeSoFar ,int type){
        int result =0;
        switch(type){
            case 0:
                result=DistanceSoFar*100/fullvalue;
                break;
            case 1:
                result=calorieSoFar*100/fullvalue;
                break;
            case 2:
                result=WalkSteps*100/fullvalue;
                break;
            case 3:
                 result=stepSoFar*100/fullvalue;
                break;
            case 4:
                result=DistanceSoFar*100/fullvalue;
                break;
            case 5:
                result=timeSoFar*100/fullvalue;
                break;
        }
        return result;
    }


    /**
     * 获取两GPS点间距离
     * @param lat1 纬度值1
     * @param lon1 经度值1
     * @param lat2 纬度值2
     * @param lon2 经度值2
     * @return 两点间距离,单位：米。
     */
    public  double distance_ptp(double lat1, double lon1, double lat2, double lon2) {
        // Taking the absolute value does not change the result, because the difference is only
        // used inside a squared sine.
        double dLon = Math.abs(lon2 * Math.PI / 180.0 - lon1 * Math.PI / 180.0);
        double radLat2 = lat2 * Math.PI / 180.0;
        double radLat1 = lat1 * Math.PI / 180.0;
        // Haversine 公式，地球半径 6371 km
        return Math.asin(Math.sqrt(Math.pow(Math.sin(Math.abs(radLat2 - radLat1) / 2.0), 2.0)
                + Math.cos(radLat2) * Math.cos(radLat1) * Math.pow(Math.sin(dLon / 2.0), 2.0))) * 2.0 * 6371.0 * 1000.0;
    }

    public  Float getBMI(float height ,float weight){
       // Height in centimeters and weight in kilograms. For example, 170 and 65 give 65 / 2.89 ≈
       // 22.49.
       return weight/((height * height) / 10000.0f);
    }

}
