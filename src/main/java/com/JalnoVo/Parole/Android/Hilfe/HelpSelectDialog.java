/*
 * Shows a dialog with two spinners for picking an activity and one of its statuses from the
 * quick-info help data in QuickInfoPage.quickInfos, and turns the pick into an
 * ActivityHelp.HelpTarget that callers read through getSelection. The constructor maps the simple
 * class names of the app's declared activities to their classes, then fills both lists.
 * refreshLists and showStatuses rewrite the shared name lists behind the two adapters and notify
 * them. Picking an activity refills the statuses, the OK button builds the selection before
 * dismissing, and the reload button reads the help resources again and rebuilds the lists.
 */
package com.JalnoVo.Parole.Android.Hilfe;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import util.core.StringUtils;

import com.JalnoVo.Android.Tools.DialogManager;
import com.JalnoVo.MiniWeb.ResourceSource;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.WebServer;
import com.JalnoVo.Parole.files.share.AppConfig;
import com.JalnoVo.Video.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.SAXException;

public class HelpSelectDialog extends Dialog {
   public final DialogManager host;
   private QuickInfoLoader quickInfo;
   private WebServer parole;
   private Spinner activitySpinner;
   private Spinner statusSpinner;
   /**
    * Display names, which may carry a "? " or "! " prefix; the adapters are built on these very
    * lists, so they are changed in place and never replaced.
    */
   ArrayList<String> activityNames;
   ArrayList<String> statusNames;
   ArrayAdapter<String> activityAdapter;
   ArrayAdapter<String> statusAdapter;

   /**
    * Null until OK finds a complete activity and status pair; it stays null when any lookup along
    * the way fails.
    */
   ActivityHelp.HelpTarget selection;
   /**
    * Keyed by simple class name; a later class with the same simple name overwrites an earlier
    * one.
    */
   private HashMap<String,Class<?>> activityClasses = new HashMap<>();

   public HelpSelectDialog(final DialogManager manager) {
      super(manager.getThemedContext());
      host = manager;

      setContentView(R.layout.dialog_select_help);
      setTitle(R.string.ah_selectTitle);

      quickInfo = QuickInfoPage.quickInfos;
      // host.activity must be a ParoleActivity, otherwise this cast throws.
      parole = ((ParoleActivity)host.activity).getNotifier();

      Button reload = (Button)findViewById(R.id.aqi_reload);
      reload.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // A failure in either step is shown as a toast with the exception message; when the
            // config directory is missing, reloadHelp returns quietly and the lists are rebuilt
            // from the old data.
            try {
               reloadHelp();
               refreshLists();
            }
            catch (Exception e) {
               Toast.makeText(host.activity, e.getMessage(), Toast.LENGTH_LONG).show();
            }
         }
      });

      Button ok = (Button)findViewById(R.id.ah_go);
      ok.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // The selection is computed before dismiss, so it is already set for code that reads
            // getSelection once the dialog closes.
            selectCurrent();
            dismiss();
         }
      });

      activitySpinner = (Spinner)findViewById(R.id.aqi_activity);
      statusSpinner = (Spinner)findViewById(R.id.aqi_status);

      activitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
         @Override
         public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            showStatuses(position);
         }

         @Override
         public void onNothingSelected(AdapterView<?> parent) {
         }
      });

      activityNames = new ArrayList<>();
      statusNames = new ArrayList<>();
      activityAdapter = new ArrayAdapter<>(host.activity, android.R.layout.simple_spinner_item, activityNames);
      statusAdapter = new ArrayAdapter<>(host.activity, android.R.layout.simple_spinner_item, statusNames);
      activityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      activitySpinner.setAdapter(activityAdapter);
      statusSpinner.setAdapter(statusAdapter);

      // Each declared activity class and every superclass below Object is registered by simple
      // name, so help may name a base class: a subclass Foo of ParoleActivity registers Foo,
      // ParoleActivity and each further ancestor. Classes that cannot be loaded are skipped; if
      // the package lookup fails the map stays empty and every activity is shown with "! ".
      try {
         PackageInfo packageInfo = host.activity.getPackageManager().getPackageInfo(host.activity.getPackageName(), PackageManager.GET_ACTIVITIES);
         ActivityInfo[] infos = packageInfo.activities;
         for (int i = 0; i < infos.length; i++) {
            try {
               Class<?> cls = Class.forName(infos[i].name);
               while ((cls != null) && (cls != Object.class)) {
                  activityClasses.put(cls.getSimpleName(), cls);
                  cls = cls.getSuperclass();
               }
            }
            catch (ClassNotFoundException e) {
               // don't care
            }
         }
      }
      catch (PackageManager.NameNotFoundException nof) {
      }

      refreshLists();
   }

   private void refreshLists() {
      activityNames.clear();
      statusNames.clear();
      // Unflagged names are inserted ahead of all flagged ones while keeping loader order:
      // activities A, "? B", C give [A], then [A, "? B"], then [A, C, "? B"].
      int dataIndex = 0;
      for (QuickInfoLoader.ActivityStatuses activity : quickInfo.getActivities()) {
         String name = describeActivity(activity);
         if (name.startsWith("?") || name.startsWith("!")) {
            activityNames.add(name);
            continue;
         }
         else {
            activityNames.add(dataIndex, name);
            dataIndex++;
         }
      }
      activityAdapter.notifyDataSetChanged();
      statusAdapter.notifyDataSetChanged();

      // Selecting position 0 fires onItemSelected only when the position changes, so the status
      // list is filled directly as well. statusNames is cleared above for this reason.
      if (activityNames.size() > 0) {
         activitySpinner.setSelection(0);
         showStatuses(0);
      }
   }

   /**
    * The selection is reset first, so each early return leaves getSelection returning null.
    */
   private void selectCurrent() {
      selection = null;

      int posActivity = activitySpinner.getSelectedItemPosition();
      int posStatus = statusSpinner.getSelectedItemPosition();
      if (posActivity < 0) return;
      if (posStatus < 0) return;

      String activityName = activityNames.get(posActivity);
      QuickInfoLoader.ActivityStatuses activity = quickInfo.getActivity(activityName);
      if (activity == null) return;

      // The status spinner position maps straight onto the activity's status list, because
      // showStatuses builds the names in that same order.
      QuickInfoLoader.Status status = activity.getStatus(posStatus);
      if (status == null) return;

      // The class is found by activity.name, not by the displayed name with its prefix.
      Class<?> activityClass = findActivityClass(activity.name);
      if (activityClass == null) return;

      selection = new ActivityHelp.HelpTarget(activityClass, status.name);
   }

   /**
    * Reads help from the res subdirectory of the AppConfig directory into QuickInfoPage; I/O and
    * SAX errors propagate to the caller.
    */
   protected void reloadHelp() throws IOException, SAXException {
      File codeBase = new AppConfig(host.activity).getDirectory();
      if (codeBase == null) return;
      ResourceSource source = new ResourceSource("res", codeBase.getAbsolutePath(), host.activity);
      QuickInfoPage.loadFromResources(source);
      Toast.makeText(host.activity, "geladen", Toast.LENGTH_SHORT).show();
   }

   private Class<?> findActivityClass(String name) {
      if (name == null) return null;
      return activityClasses.get(name);
   }

   /**
    * Returns "!!!" for a missing or unnamed entry, "! name" when no class has that simple name,
    * the plain name when at least one status has non-empty help, and "? name" otherwise.
    */
   private String describeActivity(QuickInfoLoader.ActivityStatuses activity) {
      if ((activity == null) || StringUtils.isEmpty(activity.name)) return "!!!";
      Class<?> cls = activityClasses.get(activity.name);
      if (cls == null) return "! " + activity.name;

      List<QuickInfoLoader.Status> statuses = activity.getStatuses();
      if ((statuses != null) && (statuses.size() > 0)) {
         for (QuickInfoLoader.Status status : statuses) {
            if (!StringUtils.isEmpty(status.help)) {
               return activity.name;
            }
         }
      }

      return "? " + activity.name;
   }

   private void showStatuses(int position) {
      // "? " marks a status without help, "! " one whose help resource is missing
      QuickInfoLoader.ActivityStatuses activity = quickInfo.getActivity(activityNames.get(position));
      statusNames.clear();
      if (activity == null) {
         statusAdapter.notifyDataSetChanged();
         return;
      }

      // hasRawResource is asked only for statuses whose help is not empty.
      for (QuickInfoLoader.Status status : activity.getStatuses()) {
         String name = status.name;
         if (StringUtils.isEmpty(status.help)) name = "? " + name;
         else if (!parole.hasRawResource(status.help)) {
            name = "! " + name;
         }
         statusNames.add(name);
      }
      statusAdapter.notifyDataSetChanged();
      // With no statuses the spinner gets no selection, so selectCurrent finds a negative position
      // and returns early.
      if (activity.getStatuses().size() > 0)
         statusSpinner.setSelection(0);
   }

   public ActivityHelp.HelpTarget getSelection() {
      return selection;
   }
}
