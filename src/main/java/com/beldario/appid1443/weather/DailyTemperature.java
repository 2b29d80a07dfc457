/*
 * Holds one day's maximum and minimum temperature as whole Celsius values parsed from strings, and
 * converts each to Fahrenheit on request.
 */
package com.beldario.appid1443.weather;

public class DailyTemperature {



    int maxC;
    int minC;

    public DailyTemperature(String maxCelsius,String minCelsius)
    {
        // A null, empty or unparseable string leaves the value at 0, so a missing reading looks
        // the same as 0°C.
        if(maxCelsius!=null  &&  !maxCelsius.equals(""))
        {
            try
            {
                this.maxC=Integer.valueOf(maxCelsius);
            }
            catch(Exception e)
            {
                this.maxC=0;
            }
        }

        if(minCelsius!=null  &&  !minCelsius.equals(""))
        {
            try
            {
                this.minC=Integer.valueOf(minCelsius);
            }
            catch(Exception e)
            {
                this.minC=0;
            }
        }


    }

    public int getMaxC() {
        return maxC;
    }

    public int getMaxF() {
        // The cast truncates toward zero: 21 gives 69.8, shown as 69, and -21 gives -5.8, shown as
        // -5.
        return (int) (maxC*1.8+32);
    }

    public int getMinC() {
        return minC;
    }

    public int getMinF() {
        return (int) (minC*1.8+32);
    }

    @Override
    public String toString() {
        // Formats as "max,min", for example "21,12".
        return String.valueOf(maxC)+","+String.valueOf(minC);
    }
}
