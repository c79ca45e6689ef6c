/*
 * Gives a list fragment two modes: single choice, where taps go to a subclass hook, and multiple
 * choice, entered by long-pressing an item. Each mode switch invalidates the options menu, so
 * onCreateOptionsMenu runs again and chooses the menu for the current choice mode. In multi-select
 * the dismiss menu is added, and its done item clears all checks and returns to single choice.
 * Subclasses handle their other menu ids and can read the checked rows through getSelectedItems.
 */
package mobi.melsanex.android.fragments;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import mobi.melsanex.android.R;

public abstract class MultiSelectListFragment extends ListFragment
                                        implements AdapterView.OnItemLongClickListener{

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The long-click listener is attached in onResume, when the list view exists, and is set
        // again each time the fragment resumes.
        getListView().setOnItemLongClickListener(this);
    }

    /**
     * All rows are unchecked before the mode is set back to single choice, so no checks from
     * multi-select remain afterwards.
     */
    protected final void resetToSingleChoiceMode(){
        final int max=getListView().getCount();
        for (int i = 0; i < max; i++) {
            getListView().setItemChecked(i, false);
        }
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        ActivityCompat.invalidateOptionsMenu(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The choice mode decides which menu is built; the menu is rebuilt through
        // invalidateOptionsMenu each time the mode changes.
        if(getListView().getChoiceMode()==ListView.CHOICE_MODE_MULTIPLE){
            inflater.inflate(R.menu.multi_select_dismiss, menu);
            onCreateOptionsMenuMultiSelect(menu, inflater);
        } else {
            onCreateOptionsMenuSingleSelect(menu, inflater);
        }
    }

    @Override
    public final void onListItemClick(ListView l, View v, int position, long id) {
        // In multiple-choice mode a tap only toggles the row check through ListView, and the
        // subclass hook is not called.
        if(getListView().getChoiceMode()!=ListView.CHOICE_MODE_MULTIPLE){
            onListItemSingleModeClick(l, v, position, id);
        }
    }

    protected void onListItemSingleModeClick(ListView l, View v, int position, long id){
        //To be overridden
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long press switches to multiple choice and checks the pressed row. Returning true
        // consumes the press, so no normal click follows.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        getListView().setItemChecked(position, true);
        ActivityCompat.invalidateOptionsMenu(getActivity());
        return true;
    }

    protected void onCreateOptionsMenuSingleSelect(Menu menu, MenuInflater inflater) {
        //to be overridden
    }

    protected abstract void onCreateOptionsMenuMultiSelect(Menu menu, MenuInflater inflater);

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean ret=false;
        // R.id.action_done is handled here and never reaches handleOptionMenuAction.
        if(item.getItemId()==R.id.action_done){
            resetToSingleChoiceMode();
            ret=true;
        }
        else{
            ret = handleOptionMenuAction(item.getItemId());
        }
        return ret;
    }


    protected abstract boolean handleOptionMenuAction(int itemId);

    /**
     * The cast to T is unchecked. A wrong T fails only where the caller uses an element, not
     * inside this method. With no checked rows the list is empty.
     */
    protected <T> List<T> getSelectedItems(){
        final List<T> ret=new ArrayList<>();
        final int max=getListView().getCount();
        for (int i = 0; i < max; i++) {
            if(getListView().isItemChecked(i)){
                ret.add((T)getListView().getItemAtPosition(i));
            }
        }
        return ret;
    }
}
