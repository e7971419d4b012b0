/*
 * Records one audio clip into a temporary 3GPP file and returns its URI, duration and title to the
 * caller as the activity result. The record button toggles between startRecording and
 * stopRecording, and the recorder's state callbacks drive the rest. The started state stamps the
 * start time and title and runs the timer; the stopped state clears the recorder and finishes with
 * the result. A non-null recorder field marks a recording in progress, and the button, the Back
 * key and the timer all test it. Record permission is requested on each resume, and a refusal
 * finishes the activity.
 */
package com.JalnoVo.Parole.Android.Attach;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import app.hydrate.Timestamp;
import com.JalnoVo.Android.Tools.AppPermissions;
import com.JalnoVo.Android.Tools.RelativeTimeFormatter;
import com.JalnoVo.Android.Widget.BarButton;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.Trust.AudioRecorder;
import com.JalnoVo.Video.R;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

public class ActivityRecordAudio extends ParoleActivity
   {
   private TextView errorView, infoView;
   private BarButton recordButton;
   private CheckBox callCheckBox;
   /**
    * Switches the timer display from seconds to minutes:seconds once a recording passes one
    * minute; it is never set back to false.
    */
   private boolean longRecording;

   private RelativeTimeFormatter ticker;
   /**
    * The 1 in these patterns is a rounding increment of one tenth, so 12.34 s prints as "12.3";
    * the 00 pads seconds within a minute, so 5.2 prints as "05.2".
    */
   private final DecimalFormat shortFormat = new DecimalFormat( "0.1" );
   private final DecimalFormat minuteFormat = new DecimalFormat( "00.1" );
   /**
    * Reposts itself on the button's message queue, so it keeps running until the recorder is
    * cleared or one hour (3,600,000 ms) is reached, at which point it stops the recording instead.
    */
   private Runnable updateTimer = new Runnable()
      {
      @Override
      public void run()
         {
         if( recorder == null )
            return;
         long time = SystemClock.elapsedRealtime() - startTime;
         if( !longRecording && time > 60000 )
            longRecording = true;
         infoView.setText( formatDuration( time ) );

         // limit recording time to one hour
         if( time >= 60 * 60 * 1000 )
            stopRecording();
         else
            recordButton.post( updateTimer );
         }
      };

   /**
    * Sends the file URI, the duration measured in stopRecording and the title stamped at start,
    * then closes the activity.
    */
   private void returnRecording()
      {
      Intent result = new Intent();
      result.setData( Uri.fromFile( outputFile ) );
      result.putExtra( "duration", durationMs );
      result.putExtra( "title", title );
      setResult( Activity.RESULT_OK, result );
      finish();
      }

   /**
    * Takes milliseconds. Before the one-minute mark 12340 gives "12.3 s"; afterwards 75300 gives m
    * = 1 and a remainder of 15.3, shown as "1:15.3".
    */
   private String formatDuration( float time )
      {
      time /= 1000;

      if( !longRecording )
         return shortFormat.format( time ) + " s";

      int m = (int)(time / 60);
      return Integer.toString( m ) + ":" + minuteFormat.format( time - m * 60 );
      }

   private void requestRecordPermission()
      {
      // Returns at once when already granted. The runtime request is made only on Android 6.0 or
      // later when isRecordAudioDeclared() holds; otherwise the plugin prompt is shown.
      if( AppPermissions.hasRecordAudioPermission() )
         return;

      if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && AppPermissions.isRecordAudioDeclared() )
         ActivityCompat.requestPermissions( this, new String[]{ android.Manifest.permission.RECORD_AUDIO }, 102 );
      else
         new MissingPluginPrompt( R.array.plugin_recordAudio ).show();
      }

   private void startRecording()
      {
      final File dir = getExternalCacheDir();
      final File file;
      try
         {
         // A uniquely named file in the external cache directory; on failure the error view
         // replaces the record button and nothing starts.
         file = File.createTempFile( "irec", ".3gp", dir );
         }
      catch( IOException e )
         {
         showError( e, "prepare" );
         return;
         }

      errorView.setVisibility( View.INVISIBLE );

      outputFile = file;
      recorder = new AudioRecorder()
      {
      @Override
      protected void onInfo( boolean error, String msg, int p1, int p2 )
         {
         // Errors are shown and the recording stopped before the message is passed on to the base
         // handler.
         if( error )
            {
            showError( null, msg );
            stopRecording();
            }
         super.onInfo( error, msg, p1, p2 );
         }

      @Override
      protected void onStateChanged( int state )
         {
         switch( state )
            {
            // recording started
            case 2:
               // Start time and timer begin only when the recorder reports it is running, not when
               // start() is called.
               recordButton.setChecked( true );
               startTime = SystemClock.elapsedRealtime();

               // title from the current time
               title = ticker.format( Timestamp.now().getMillis() );
               // The first run draws the initial time and schedules the following runs.
               updateTimer.run();
               break;

            // recorder stopped
            case 0:
               // Cleared before the result is sent, so stopRecording and the timer see no
               // active recorder.
               recorder = null;
               recordButton.setChecked( false );
               returnRecording();
               break;

            default:
               break;
            }
         }
      };

      // With the call box checked, the voice-call source is recorded as 3GPP with the AMR
      // narrowband encoder; otherwise AudioRecorder's own defaults apply.
      if( callCheckBox.isChecked() )
         recorder.start( outputFile.getAbsolutePath(), MediaRecorder.AudioSource.VOICE_CALL, MediaRecorder.OutputFormat.THREE_GPP, MediaRecorder.AudioEncoder.AMR_NB );
      else
         recorder.start( outputFile.getAbsolutePath() );

      recordButton.setChecked( true );
      }

   private boolean stopRecording()
      {
      if( recorder == null )
         return false;
      // The duration is taken before stop(), so it is already set if the stopped state leads on to
      // returnRecording.
      durationMs = (int)(SystemClock.elapsedRealtime() - startTime);
      recorder.stop();
      return true;
      }

   // back-button
   @Override
   public void onBackPressed()
      {
      // Back stops an active recording instead of leaving; the default back handling runs only
      // when nothing is recording.
      if( !stopRecording() )
         super.onBackPressed();
      }

   private long startTime;
   private AudioRecorder recorder;
   private File outputFile;
   private int durationMs;
   private String title;

   @Override
   protected void onCreate( Bundle savedInstanceState )
      {
      super.onCreate( savedInstanceState );
      setContentView( R.layout.activity_record_audio );

      AppPermissions.setContext( this );

      getNavi().setEnabled( false );

      recordButton = (BarButton) findViewById( R.id.ara_record );
      longRecording = false;

      errorView = (TextView) findViewById( R.id.ara_error );
      errorView.setVisibility( View.INVISIBLE );

      infoView = (TextView) findViewById( R.id.ara_info );
      infoView.setText( getString( R.string.msg_prepareRecording ) );

      callCheckBox = (CheckBox) findViewById( R.id.ara_call );

      // Used only to turn the current time into the recording title; its update callback does
      // nothing.
      this.ticker = new RelativeTimeFormatter( recordButton, 10 )
      {
      @Override
      protected void onUpdate(){}
      };

      recordButton.setOnClickListener( new View.OnClickListener()
      {
      @Override
      public void onClick( View v )
         {
         if( recorder == null )
            startRecording();
         else
            stopRecording();
         }
      } );
      }

   @Override
   public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
      {
      // Only the request code sent in requestRecordPermission is handled here.
      if( requestCode != 102 )
         return;

      // A refused or cancelled request, where the result arrays are empty, finishes the activity;
      // a grant clears the cached permission state so later checks see it.
      if( permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
         AppPermissions.clearPermissionCache();
      else
         finish();
      }

   @Override
   protected void onResume()
      {
      super.onResume();
      // A finishing activity, for example after a refused permission, gets no new title and no new
      // permission request.
      if( isFinishing() )
         return;

      setTitle( R.string.anhang_title_recordAudio );

      requestRecordPermission();
      }

   /**
    * Hides the record button, so after an error the activity can only be left; the text is the
    * exception's message when one is given, otherwise the tag.
    */
   private void showError( Exception e, String tag )
      {
      Log.e( "RecordAudio", tag, e );
      errorView.setVisibility( View.VISIBLE );
      recordButton.setVisibility( View.GONE );
      if( e == null )
         errorView.setText( tag );
      else
         errorView.setText( e.getLocalizedMessage() );
      errorView.setVisibility( View.VISIBLE );
      }

   }
