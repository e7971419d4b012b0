/*
 * Shows the browser settings screen: two on/off settings, a user-agent row that opens a dialog,
 * and a home-page row. onCreate loads the user-agent list first, because the user-agent row and
 * its dialog both look entries up through findUserAgent. The home row either takes the page URI
 * passed in the intent or clears the stored home. It reports that choice to the caller only
 * through the result code. The home panel is hidden when no page URI came in or when the page is
 * served by the local web server.
 */
package com.JalnoVo.Parole.Android.Attach;

import android.app.Dialog;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.Preferences.ActivitySettings;
import com.JalnoVo.Parole.Android.WebServer;
import com.JalnoVo.Video.R;
import util.core.StringUtils;

import java.util.ArrayList;

public class ActivityBrowserSettings extends ActivitySettings
   {
   /**
    * Page the activity was opened with; null when none was given or when it points into the local
    * server, and in both cases the home panel is hidden.
    */
   private Uri homeUri;
   /**
    * Home URL shown by the home row; starts from the saved start URL and is changed by the take
    * and reset actions.
    */
   private String homeUriText;
   private SettingItem homePreference;
   /**
    * Index 0 is the default entry with a null agent, the last is the 'other' entry whose agent
    * findUserAgent overwrites, and the predefined agents lie between them.
    */
   private ArrayList<UserAgentEntry> userAgents;
   protected int layoutId = R.layout.activity_browser_settings;

   private void installMenu()
      {
      menuHelper.setMenuResId( R.menu.activity_add_kategorie );
      new ParoleActivity.MenuBinder().bind();
      }

   //
   //  user agents
   //

   private void loadUserAgents()
      {
      Resources resources = getResources();

      userAgents = new ArrayList<>();
      userAgents.add( new UserAgentEntry( null, resources.getString( R.string.userAgentDefault ) ) );

      String other = resources.getString( R.string.userAgentOther );
      String[] arr = resources.getStringArray( R.array.userAgents );
      String[] labels = resources.getStringArray( R.array.userAgentNames );

      if( labels == null )
         labels = new String[0];

      if( arr != null )
         for( int i = 0; i < arr.length; i++ )
            {
            // Empty agent strings are skipped, but labels still pair by original index: agents
            // {"A", "", "C"} with labels {"Alpha", "Beta"} give A/Alpha and C/other, because index
            // 2 has no label.
            if( StringUtils.isEmpty( arr[i] ) )
               continue;

            String label;
            if( i < labels.length )
               label = labels[i];
            else
               label = other;

            userAgents.add( new UserAgentEntry( arr[i], label ) );
            }

      // Always appended last; findUserAgent and the dialog rely on it being the final element.
      userAgents.add( new UserAgentEntry( null, other ) );
      }

   @Override
   protected void onCreate( Bundle savedInstanceState )
      {
      super.onCreate( savedInstanceState );

      // set the layout
      setContentView( layoutId );

      DialogActivity.IconController iconController = new DialogActivity.IconController();
      iconController.setIconResource( R.drawable.btn_browse );

      getNavi().setEnabled( false );

      homeUri = getIntent().getData();
      homeUriText = ActivityAttachBrowser.getSavedStartUrl();

      loadUserAgents();

      BooleanSetting b = new BooleanSetting( R.id.abs_backHistory, ParoleSettings.instance.browserBackHistory );

      b.setOnResId( R.string.pref_browserBackHistory_summary_on );
      b.setOffResId( R.string.pref_browserBackHistory_summary_off );

      new BooleanSetting( R.id.abs_clearCacheOnExit, ParoleSettings.instance.browserClearCacheOnExit );

      new UserAgentPreference( this, R.id.abs_userAgent );

      homePreference = new SettingItem( R.id.abs_homeUri )
      {
      @Override
      protected void onItemClicked()
         {
         // take the current page as home
         ActivityBrowserSettings.this.setResult( RESULT_FIRST_USER );
         // The result code set above is all the caller receives; homeUriText only drives the label
         // that refresh() shows.
         homeUriText = homeUri == null ? null : homeUri.toString();
         refresh();
         }

      @Override
      public void refresh()
         {
         super.refresh();
         // A null or empty home text shows the default-home string instead of a blank label.
         if( StringUtils.isEmpty( homeUriText ) )
            setLabelResId( R.string.pref_homeUri_default );
         else
            setLabel( homeUriText );
         }

      };

      findViewById( R.id.abs_resetHome ).setOnClickListener( new View.OnClickListener()
      {
      @Override
      public void onClick( View v )
         {
         // clear the uri for ActivityBrowser
         setResult( RESULT_FIRST_USER + 1 );
         // This code replaces any earlier one, so the caller sees only the last of the take and
         // reset actions.
         homeUriText = null;
         homePreference.refresh();
         }
      } );

      if( homeUri == null )
         {
         View view = findViewById( R.id.abs_panelHome );
         if( view != null )
            view.setVisibility( View.GONE );
         }
      else
         {
         // do not store a helppage url as homepage
         WebServer control = getNotifier();
         if( control != null )
            {
            String url = control.getBaseUrl();
            // Pages whose URI starts with the local server's base URL are help pages, so homeUri
            // is cleared as well as the panel hidden.
            if( url != null && homeUri.toString().startsWith( url ) )
               {
               homeUri = null;
               View view = findViewById( R.id.abs_panelHome );
               if( view != null )
                  view.setVisibility( View.GONE );
               }
            }
         }

      installMenu();
      }

   /**
    * Maps an agent string to a list entry. An empty string gives the default at index 0, and a
    * match among indices 1 to size-2 gives that entry. Anything else is written into the last
    * 'other' entry, which is returned. With [default, A, other], findUserAgent("B") sets
    * other.agent to "B".
    */
   final UserAgentEntry findUserAgent( String agent )
      {
      if( StringUtils.isEmpty( agent ) )
         return userAgents.get( 0 );

      int other = userAgents.size() - 1;
      for( int i = 1; i < other; i++ )
         if( StringUtils.equal( agent, userAgents.get( i ).agent ) )
            return userAgents.get( i );

      // The shared 'other' entry is changed in place, so it holds the last unmatched agent passed
      // in.
      UserAgentEntry custom = userAgents.get( other );
      custom.agent = agent;
      return custom;
      }

   class UserAgentEntry
      {
      String agent;
      String label;

      public UserAgentEntry( String agent, String label )
         {
         this.agent = agent;
         this.label = label;
         }
      }

   /**
    * Edits the agent as free text, with a spinner of named agents that copies the chosen agent
    * into the field; spinner positions equal userAgents indices because entries are added from
    * index 0 in order.
    */
   class UserAgentDialog extends Dialog
      {
      EditText agentEdit;
      private Spinner predefinedSpinner;

      public UserAgentDialog()
         {
         super( ActivityBrowserSettings.this.menuHelper.getThemedContext() );

         setContentView( R.layout.preferences_useragent );
         setTitle( R.string.pref_useragent_title );

         agentEdit = (EditText)findViewById( R.id.pua_agent );
         predefinedSpinner = (Spinner)findViewById( R.id.pua_predefined );

         // install user-agent
         String agent = ParoleSettings.instance.userAgent.getValue();
         agentEdit.setText( agent );

         ArrayAdapter<CharSequence> predefinedAdapter = new ArrayAdapter<>( getContext(), android.R.layout.simple_spinner_item );
         predefinedAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );

         UserAgentEntry current = findUserAgent( agent );

         // include the trailing 'other' entry only if it holds the current agent
         int items = userAgents.size() - 1;
         if( userAgents.get( items ) == current )
            items += 1;

         for( int i = 0; i < items; i++ )
            {
            UserAgentEntry e = userAgents.get( i );
            predefinedAdapter.add( e.label );
            }

         // install and select the current entry
         predefinedSpinner.setAdapter( predefinedAdapter );
         predefinedSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
         {
         @Override
         public void onItemSelected( AdapterView<?> parent, View view, int newPosition, long id )
            {
            // Picking the default entry writes its null agent, which leaves the field empty.
            String selected_s = userAgents.get( newPosition ).agent;
            agentEdit.setText( selected_s );
            }

         @Override
         public void onNothingSelected( AdapterView<?> parent )
            {
            }

         } );

         // UserAgentEntry has no equals, so indexOf finds the exact entry returned by
         // findUserAgent; false selects it without animation.
         predefinedSpinner.setSelection( userAgents.indexOf( current ), false );
         }
      }
   }
