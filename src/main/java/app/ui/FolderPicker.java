/*
 * Builds and shows a dialog in which the user picks folders for one home category. The selection
 * is seeded from LibraryUtils.loadHomeSources, and the folder list is loaded on a background pool.
 * The constructor does all the work: it builds a column with a heading, a search field, a
 * focus-aware list and a row holding the selection count, a close button and Done. It then wires
 * adapters and listeners that receive this picker, so they can reach its shared lists and views.
 * refreshSelection repaints row highlights on focus changes, and updateCountLabel rewrites the
 * count from selectedFolders.
 */
package app.ui;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;

import tv.dorsavik.iptv.HomeActivity;
import tv.dorsavik.iptv.Translation;

public final class FolderPicker
{
    public final HomeActivity activity;

    public final Dialog dialog;

    /**
     * Home category key exactly as passed in, e.g. "latest_series"; the constructor derives the
     * content type from it.
     */
    public final String category;

    public final HomeNavigationTask listener;

    public final FocusListView folderGrid;

    public final MultiListAdapter adapter;

    public final TextView countLabel;

    public final TextView doneButton;

    /**
     * Folders currently chosen for this category; LinkedHashSet keeps insertion order and drops
     * duplicates, and its size drives the count label.
     */
    public final LinkedHashSet selectedFolders;

    public final ArrayList folders;

    public final ArrayList<LabelledValue> pendingFolders;

    public FolderPicker(HomeActivity context, View anchor, String category, HomeNavigationTask listener)
    {
        folders = new ArrayList();
        pendingFolders = new ArrayList<>();
        activity = context;
        this.category = category;
        this.listener = listener;
        selectedFolders = LibraryUtils.loadHomeSources( context, category );
        dialog = new Dialog( context );
        // Maps the category to a type: "latest_series" drops the 7-character "latest_" prefix to
        // give "series", plain "latest" becomes "vod", and any other value is used as is.
        String typeName = category.startsWith( "latest_" ) ? category.substring( 7 ) : category.equals( "latest" ) ? "vod" : category;
        LinearLayout pickerLayout = UiHelper.createColumn( context );
        pickerLayout.setPadding( dp( 16 ), dp( 15 ), dp( 16 ), dp( 14 ) );
        pickerLayout.setBackground( new RoundedBackground( pickerLayout, 18.0F, true ) );
        // Heading choice: "series" shows Series and "live" shows Live TV; every other type,
        // including "vod", shows Movies.
        pickerLayout.addView( UiHelper.createTextView( context, "Your " + ( typeName.equals( "series" ) ? "Series" : typeName.equals( "live" ) ? "Live TV" : "Movies" ) + " home", 17, 0xfff2f6fb ) );
        UiHelper.addSpacer( pickerLayout, 4 );
        pickerLayout.addView( UiHelper.createTextView( context, "Latest 10 titles per selected folder", 11, 0xffb9cedc ) );
        UiHelper.addSpacer( pickerLayout, 10 );

        EditText searchInput = new EditText( context );
        searchInput.setSingleLine( true );
        searchInput.setHint( "Find a folder" );
        searchInput.setTextColor( -1 );
        searchInput.setHintTextColor( 0xff9eb5c6 );
        searchInput.setTextSize( 12.0F );
        searchInput.setPadding( dp( 14 ), 0, dp( 14 ), 0 );
        searchInput.setBackground( new RoundedBackground( searchInput, 15.0F, false ) );
        pickerLayout.addView( searchInput, new LinearLayout.LayoutParams( -1, dp( 32 ) ) );
        UiHelper.addSpacer( pickerLayout, 8 );
        folderGrid = new FocusListView( context );
        folderGrid.setContentDescription( "Home folders" );
        folderGrid.setDivider( null );
        folderGrid.setSelector( new ColorDrawable( 0 ) );
        folderGrid.setVerticalScrollBarEnabled( false );
        folderGrid.setOverScrollMode( 2 );
        // Zero height with weight 1 lets the list take whatever vertical space the other rows
        // leave.
        pickerLayout.addView( folderGrid, new LinearLayout.LayoutParams( -1, 0, 1.0F ) );
        UiHelper.addSpacer( pickerLayout, 10 );

        LinearLayout buttonRow = new LinearLayout( context );
        buttonRow.setGravity( 16 );
        // Starts with a loading message until updateCountLabel overwrites it; weight 1 pushes the
        // two buttons to the end of the row.
        countLabel = UiHelper.createTextView( context, "Loading folders…", 11, 0xffbfd0dc );
        buttonRow.addView( countLabel, new LinearLayout.LayoutParams( 0, -2, 1.0F ) );
        // The close action is given the dialog, while Done, below, is given this picker.
        View closeButton = UiHelper.createIconButton( context, "close", "Cancel", new DispatchRunnable( 0, dialog ) );
        buttonRow.addView( closeButton, new LinearLayout.LayoutParams( dp( 32 ), dp( 32 ) ) );
        doneButton = UiHelper.createButton( context, "Done", new DispatchRunnable( 6, this ) );
        doneButton.setTextSize( 12.0F );
        doneButton.setPadding( dp( 8 ), 0, dp( 8 ), 0 );
        LinearLayout.LayoutParams doneParams = new LinearLayout.LayoutParams( dp( 80 ), dp( 32 ) );
        doneParams.leftMargin = dp( 10 );
        buttonRow.addView( doneButton, doneParams );
        pickerLayout.addView( buttonRow );
        adapter = new MultiListAdapter( 2, this );
        folderGrid.setAdapter( adapter );
        folderGrid.listener = new ItemDecorator( 1 );
        folderGrid.invalidate();
        folderGrid.setOnItemClickListener( new ListItemClickListener( 2, this ) );
        folderGrid.setOnItemSelectedListener( new SelectionListener( 3, this ) );
        // Routes list focus changes to refreshSelection through FocusChangeDispatcher case 6.
        folderGrid.setOnFocusChangeListener( new FocusChangeDispatcher( 6, this ) );
        // Besides this picker, the list's key listener receives the close button and the search
        // field.
        folderGrid.setOnKeyListener( new KeyNavigationListener( this, closeButton, searchInput, 0 ) );
        // One key listener instance is shared by Done and close; the search field gets its own,
        // built with mode 1.
        GridFocusKeyListener actionList = new GridFocusKeyListener( this, 0 );
        doneButton.setOnKeyListener( actionList );
        closeButton.setOnKeyListener( actionList );
        searchInput.setOnKeyListener( new GridFocusKeyListener( this, 1 ) );
        searchInput.addTextChangedListener( new TextWatcherAdapter( 1, this ) );
        // Shows the panel anchored to the given view with size arguments 430 and 330, and only
        // then gives the list initial focus.
        LibraryUtils.showAnchoredPanel( context, dialog, anchor, pickerLayout, 430, 330, 0.24F );
        folderGrid.requestFocus();
        // Folder loading runs on UiHelper.loaderPool, a two-thread pool, and receives the derived
        // type rather than the raw category.
        UiHelper.loaderPool.execute( new DispatchTask( this, context, typeName, 4 ) );
    }

    /**
     * Converts dp to pixels for the hosting activity through DisplayUtil.dpToPx.
     */
    public final int dp( int value )
    {
        ExecutorService pool = UiHelper.loaderPool;
        return DisplayUtil.dpToPx( activity, value );
    }

    /**
     * Lights at most one visible row, because child i maps to adapter position
     * getFirstVisiblePosition() + i. With first visible position 5, child 2 is lit only when
     * position 7 is selected and the list has focus. When the list has no focus, every row is
     * cleared. Every child must be a SelectableRow for the cast to succeed.
     */
    public final void refreshSelection()
    {
        for ( int i = 0; i < folderGrid.getChildCount(); ++i ) {
            SelectableRow row = (SelectableRow) folderGrid.getChildAt( i );
            row.applyHighlight( folderGrid.hasFocus() && folderGrid.getFirstVisiblePosition() + i == folderGrid.getSelectedItemPosition() );
        }
    }

    public final void updateCountLabel()
    {
        // Pluralises by count: 1 gives "1 folder selected", while 0 and 3 give "0 folders
        // selected" and "3 folders selected".
        Translation.setText( countLabel, selectedFolders.size() + " folder" + ( selectedFolders.size() == 1 ? "" : "s" ) + " selected" );
    }
}
