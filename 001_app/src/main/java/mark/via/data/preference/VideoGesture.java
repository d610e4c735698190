/*
 * Lists video gestures, each with its own power-of-two flag so several fit in one int mask, plus a
 * Strings label.
 */
package mark.via.data.preference;

import unnamed.Strings;

public enum VideoGesture {
  SEEK(1, Strings.videoGestureSeek),
  HOLD(2, Strings.videoGestureHold),
  VOLUME(4, Strings.videoGestureVolume),
  BRIGHTNESS(8, Strings.videoGestureBrightness);

  public final int flag;
  public final int label;

  VideoGesture(int flag, int label) {
    this.flag = flag;
    this.label = label;
  }
}
