/*
 * Percent helpers that return 0 when max is zero or negative, so a missing total never causes a
 * division by zero.
 */
package valnonix.apps.libcommon.math;

public final class MathUtils
{
  public static int percent(long current,long max)
  {
    // Integer division truncates, so percent(1,3) gives 33.
    return max>0 ? (int)(current*100/max) : 0;
  }

  public static float roundedPercent(long current,long max)
  {
    float result=max>0 ? (float)(current*100)/max : 0;

    // The scale is 10, which rounds to one decimal place: roundedPercent(1,3) computes 33.333,
    // then 333.33, rounds to 333, and divides back to 33.3.
    final int scale=(int)Math.pow(10,1);
    return (float)Math.round(result*scale)/scale;
  }
}
