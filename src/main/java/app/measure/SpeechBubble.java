package app.measure;

public class SpeechBubble
{
    public enum BubbleKind { Normal, Preview, Note, Error }
    public enum BubbleExpression { Normal, Happy, Smile, Sweat, Sad, Shocked, Question, Focus }

    public String text;
    public Region previewData;
    public BubbleKind kind = BubbleKind.Normal;
    public BubbleExpression expression = BubbleExpression.Normal;
    public boolean persistent;
    // Marks a bubble that speaks for the app itself (set by ExportActivity); nothing reads it yet.
    public boolean fromApp;
    public boolean autoDismiss = true;
    public long durationMillis = 6000;
}
