import java.io.IOException;

public abstract class BaseScreen2 extends Container
{
	private static int maxDepth = 128;
	
	public abstract void startNew();
	public abstract void loadGame() throws Exception;
    public abstract void quitGame();
    public abstract void setPaused(boolean paused);

    public abstract boolean isInProgress();
    public abstract int getScore();
    public abstract void refreshPanel();
    public abstract void resetOverlayTimeout();
    public abstract void playTheme();
    public abstract boolean isDone();
    public abstract void releaseResources();
    
    public BaseScreen2()
    {
    }
    
    public BaseScreen2(int p_width, int p_height)
    {
        super(0, 0, p_width, p_height);
    }
}
