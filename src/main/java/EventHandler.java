public interface EventHandler {

  
  void onShow(Sprite sprite);

  boolean canEnter(Sprite sprite);

  
  boolean canLeave(Sprite sprite);

  
  boolean handlePointer(Sprite sprite, int x, int y);

  
  void onScroll(Sprite sprite, int y);
}
