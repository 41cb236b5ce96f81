/*
 * Plain data holder pairing a bmi value with four TimedValue corners.
 */
package app.measure;

final public class Region
{
    public float bmi;
    public TimedValue topLeft;
    public TimedValue topRight;
    public TimedValue bottomLeft;
    public TimedValue bottomRight;
}
