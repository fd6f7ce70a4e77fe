import java.io.IOException;

public abstract class BaseScreen2 extends Container
{
	private static int maxDepth = 128;
	
	public abstract void onShow();
	public abstract void loadData() throws Exception;
    public abstract void onHide();
    public abstract void setActive(boolean state);

    public abstract boolean isBusy();
    public abstract int getMode();
    public abstract void startAnim();
    public abstract void stopAnim();
    public abstract void refresh();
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
