package app.measure;

final public class Region
{
    public float scale;
    public TimedValue topLeft;
    public TimedValue topRight;
    public TimedValue bottomLeft;
    public TimedValue bottomRight;
}
