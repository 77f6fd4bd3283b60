/*
 * Spinner whose tap opens a tile dialog of the adapter's item labels instead of the usual
 * dropdown; choosing a tile selects that index, and the context must be an Activity for the cast
 * to succeed.
 */
package pl.wellenor.ochrona;

import android.app.Activity;
import android.content.Context;
import android.widget.Spinner;

public final class CategoryTiles extends Spinner {
    public CategoryTiles(Context c) { super(c); }
    @Override public boolean performClick() {
        int n=getAdapter().getCount();
        String[] labels=new String[n];
        for(int i=0;i<n;i++) labels[i]=getAdapter().getItem(i).toString();
        ChoiceTiles.show((Activity)getContext(),"Kategoria punktu",labels,(d,w)->setSelection(w));
        return true;
    }
}
