package pl.wellenor.ochrona;

import android.view.View;
import android.view.ViewGroup;

public final class NavigationLayout {
  /**
   * Does nothing unless the view's parent is a ViewGroup.
   */
  public static void setActive(View view, boolean active){
    if(!(view.getParent() instanceof ViewGroup)) return;
    ViewGroup parent=(ViewGroup)view.getParent();
    // hides (or shows again) every sibling placed after the given view
    for(int i=parent.indexOfChild(view)+1;i<parent.getChildCount();i++) parent.getChildAt(i).setVisibility(active?View.GONE:View.VISIBLE);
    parent.requestLayout();
  }
}
