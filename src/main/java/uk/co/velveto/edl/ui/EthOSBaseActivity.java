/*
 * Base activity for screens with a title bar holding a text view and three image action buttons,
 * each paired with a separator view. Overriding setContentView(int) runs setup once the layout is
 * inflated; setup caches the title view, shows the first button with the refresh icon and hides
 * the other two. Buttons are looked up by findViewById and cached in fields through
 * getActionButton. Clicks on a button configured through setActionButtonIcon go to
 * actionButtonPressed with that button's constant, and subclasses override it. A layout missing
 * these views makes the matching calls do nothing beyond at most a log line.
 */
package uk.co.velveto.edl.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class EthOSBaseActivity extends Activity
{
    /**
     * These constants are the id argument of the action-button methods. They select views
     * actionButton, actionButton1 and actionButton2 in that order, so each constant is one behind
     * the number in its view id.
     */
    public final static int ACTION_BUTTON1 = 0;
    public final static int ACTION_BUTTON2 = 1;
    public final static int ACTION_BUTTON3 = 2;

    private ImageButton _actionButton1 = null;
    private ImageButton _actionButton2 = null;
    private ImageButton _actionButton3 = null;

    private TextView _subTitleText = null;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
    }

    @Override
    public void setContentView( int layoutResID )
    {
        // setup needs the inflated layout, so it must follow the super call. The setContentView
        // overloads taking a View are not overridden and skip setup.
        super.setContentView(layoutResID);
        setup();
    }

    public void setTitle( String title )
    {
        // Looked up here when the field is still null, for example if the title is set before a
        // layout was loaded through this class. Nothing happens when the layout has no title view.
        if (_subTitleText == null )
            _subTitleText = (TextView) findViewById(R.id.titleBarText);

        if ( _subTitleText != null )
            _subTitleText.setText( title );
    }

    public void setTitle( int resId )
    {
        if (_subTitleText == null )
            _subTitleText = (TextView) findViewById(R.id.titleBarText);

        if ( _subTitleText != null )
            _subTitleText.setText( getString(resId) );
    }

    /**
     * Picks the cached button, the view id and the separator id for the given constant. For an id
     * outside the three constants, resId stays 0; the exception raised below is then caught and
     * logged.
     */
    public void setActionButtonIcon( int iconResourceId, int id )
    {
        ImageButton actionButton = null;
        int resId = 0;
        int separatorResId = 0;
        int buttonId;

        switch ( id )
        {
            case ACTION_BUTTON1:
                actionButton = _actionButton1;
                resId = R.id.actionButton;
                separatorResId = R.id.actionButtonSep;
                break;

            case ACTION_BUTTON2:
                actionButton = _actionButton2;
                resId = R.id.actionButton1;
                separatorResId = R.id.actionButton1Sep;
                break;

            case ACTION_BUTTON3:
                actionButton = _actionButton3;
                resId = R.id.actionButton2;
                separatorResId = R.id.actionButton2Sep;
                break;
        }

        if ( actionButton == null )
        {
            try
            {
                // The button and its separator are made visible because setup or an earlier hide
                // may have set them to GONE.
                actionButton = (ImageButton) findViewById( resId );
                actionButton.setVisibility( View.VISIBLE );
                findViewById( separatorResId ).setVisibility( View.VISIBLE );
            }
            catch (Exception e)
            {
                Log.v("EthOS", "Error getting action button " + e );
            }
        }

        if ( actionButton != null )
        {
            // A button looked up earlier skips the block above, so it is shown here.
            showActionButton( id );
            buttonId = id;

            // A new listener replaces any earlier one. It passes the button constant, not the view
            // id, to actionButtonPressed.
            actionButton.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    actionButtonPressed( buttonId );
                }
            } );

            actionButton.setImageResource( iconResourceId );
        }
    }

    public void hideActionButton( int id )
    {
        ImageButton actionButton = getActionButton( id );
        if ( actionButton != null )
            actionButton.setVisibility( View.GONE );
        // The separator is hidden even when the button itself isn't found, and skipped when the
        // layout has none.
        View separator = findViewById( getSepearatorForButton(id) );
        if ( separator != null )
            separator.setVisibility( View.GONE );
    }

    /**
     * Maps a button constant to its separator view id and returns 0 for any other value.
     */
    private int getSepearatorForButton( int id )
    {
        int separatorResId = 0;

        switch ( id )
        {
            case ACTION_BUTTON1:
                separatorResId = R.id.actionButtonSep;
                break;

            case ACTION_BUTTON2:
                separatorResId = R.id.actionButton1Sep;
                break;

            case ACTION_BUTTON3:
                separatorResId = R.id.actionButton2Sep;
                break;

        }

        return separatorResId;
    }

    /**
     * Caches each button on its first lookup so later calls skip findViewById. A lookup that finds
     * nothing leaves the field null, so the next call tries again. Returns null for an unknown
     * constant.
     */
    private ImageButton getActionButton( int id )
    {
        ImageButton retValue = null;

        switch ( id )
        {
            case ACTION_BUTTON1:
                if (_actionButton1 == null)
                    _actionButton1 = (ImageButton)findViewById(R.id.actionButton);
                retValue = _actionButton1;
                break;

            case ACTION_BUTTON2:
                if (_actionButton2 == null)
                    _actionButton2 = (ImageButton)findViewById(R.id.actionButton1);
                retValue =  _actionButton2;
                break;

            case ACTION_BUTTON3:
                if (_actionButton3 == null)
                    _actionButton3 = (ImageButton)findViewById(R.id.actionButton2);
                retValue =  _actionButton3;
                break;
        }

        return retValue;
    }

    /**
     * Empty hook that receives ACTION_BUTTON1, 2 or 3 when a button configured through
     * setActionButtonIcon is clicked.
     */
    protected void actionButtonPressed( int id )
    {

    }

    public void showActionButton( int id )
    {
        ImageButton actionButton = getActionButton( id );
        // Unlike hideActionButton, this touches the separator only when the button exists.
        if ( actionButton != null )  {
            actionButton.setVisibility( View.VISIBLE );
            View separator = findViewById( getSepearatorForButton(id) );
            if ( separator != null )
                separator.setVisibility( View.VISIBLE );
        }
    }

    private void setup()
    {
        // Runs after every setContentView(int), so the cached title view always belongs to the
        // current layout.
        _subTitleText = (TextView)findViewById( R.id.titleBarText );
        // Each layout starts with the refresh button visible in slot one and slots two and three
        // hidden. Subclasses change this after calling setContentView.
        setActionButtonIcon( R.drawable.refresh, ACTION_BUTTON1 );
        hideActionButton( ACTION_BUTTON2 );
        hideActionButton( ACTION_BUTTON3 );
    }
}
