/**
 * Callbacks for reporting sprite and effect events, several returning a boolean answer.
 */
public interface EventHandler {

  
  void onSpriteFinished(Sprite sprite);

  boolean onSpriteUpdate(Sprite sprite);

  
  boolean onSpriteValidate(Sprite sprite);

  
  boolean onEffectEvent(Sprite sprite, int axis, int event);

  
  void onSpriteEvent(Sprite sprite, int event);
}
