/*
 * Lists video gestures, each with its own power-of-two flag so several fit in one int mask, plus a
 * Strings label.
 */
package mark.via.data.preference;

import app.resources.ResourceIds;

public enum VideoGesture {
  SEEK(1, ResourceIds.videoGestureSeek),
  HOLD(2, ResourceIds.videoGestureHold),
  VOLUME(4, ResourceIds.videoGestureVolume),
  BRIGHTNESS(8, ResourceIds.videoGestureBrightness);

  public final int flag;
  public final int label;

  VideoGesture(int flag, int label) {
    this.flag = flag;
    this.label = label;
  }
}
