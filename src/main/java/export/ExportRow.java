package export;

/**
 * One CSV export line: a weight record with the body fat and note values that share its time.
 * Weight and body fat are in display units (kg or lb, percent); 0 means no value.
 */
public class ExportRow {
    public long timestamp;
    public float weight;
    public float bodyFat;
    public int dietValue;
    public int exerciseValue;
    public boolean periodOn;
    public boolean excretionOn;
    public boolean partyOn;
    public String text;
}
