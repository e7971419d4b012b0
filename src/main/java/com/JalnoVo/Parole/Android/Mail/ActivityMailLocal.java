/*
 * Shows a mail list built from the items of an ItemListView on currentKnoten, one MailRow per item
 * through a lazy list adapter. onCreate stops early when there is no current Knoten; otherwise it
 * sets restoredKnoten, inflates the layout, makes the empty view lead to the start screen and
 * binds the menus. Each onResume rebuilds the ItemListView and adapter through onResumeHook, while
 * onPause and onDestroy drop the source. After that, a master vault without a credential produces
 * a short message and a move to the start screen. Clicking a row can set the selector and always
 * shows that row's Knoten.
 */
package com.JalnoVo.Parole.Android.Mail;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Android.Widget.EbeneIndikator;
import com.JalnoVo.Android.Widget.LazyListAdapter;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.CardFactory;
import com.JalnoVo.Parole.ItemListView;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

public class ActivityMailLocal extends ActivityMailList
{
    private ItemListView mailSource;
    private ActivityMailLocal.KnotenAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without a current Knoten nothing here is set up, not even the layout.
        if (currentKnoten == null)
        {
            return;
        }

        // restoredKnoten is taken from the current entry of the vault that holds the shown Knoten.
        restoredKnoten = currentKnoten.getVault().getCurrent();
        setContentView(R.layout.activity_mail_local);

        emptyView.setText(R.string.om_leer);
        emptyView.setOnClickListener(new View.OnClickListener()
                                     {
                                         @Override
                                         public void onClick(final View v)
                                         {
                                            // Tapping the empty list leads to the start screen
                                            // through a DeferredAction whose execute receives the
                                            // Navigator.
                                            new DeferredAction()
                                            {
                                                @Override
                                                protected void execute(final Navigator home)
                                                {
                                                    home.showStart();

                                                }
                                            };
                                         }
                                     }
        );

        initListeners();
        new DialogActivity.IconController().setIconResource(R.drawable.btn_mail_local);
    }

    @Override
    protected void onResumeHook()
    {
        // A fresh ItemListView is built on every resume and also registered as the selection
        // refresher, so the list reflects changes made while the screen was paused.
        mailSource = new ItemListView(currentKnoten);
        setSelectionRefresher(mailSource);
        adapter = new ActivityMailLocal.KnotenAdapter();
        // bindSource also assigns the outer mailSource field, refreshes it and hands its items to
        // the adapter; a null source leaves the adapter without items.
        adapter.bindSource(mailSource);
        listView.setItems(adapter);
    }
    private void initListeners()
    {
        super.showMenuItem(R.menu.activity_mail_local);
        final ParoleActivity.MenuBinder fromPopup = new MenuBinder();
        fromPopup.bindFile();
        fromPopup.bindHelp();

        final ActivityMailList.MenuActions navi_items = new MenuActions();
        navi_items.addExecuteItem();
        navi_items.addSearchItem();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mailSource = null;
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        // The source is dropped on each pause and rebuilt by onResumeHook on the next resume.
        mailSource = null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (isFinishing())
        {
            return;
        }

        // The list is built before the credential check, so it is filled even when the check below
        // sends the user to the start screen.
        onResumeHook();

        final SyncVault	activeVault = ParoleActivity.currentMaster;

        if (activeVault == null)
        {
            return;
        }

        // Without a stored credential the user sees a short message and is sent to the start
        // screen; the name below is still set.
        if (!activeVault.operations.hasCredential())
        {
            Toast.makeText(this,R.string.aml_msgChangeToList,Toast.LENGTH_SHORT).show();
            new DeferredAction()
            {
                @Override
                protected void execute(final Navigator home)
                {
                    home.showStart();
                }
            };
        }

        setKnownName(getResources().getString(R.string.an_btn_mailLocal));
    }

    private class KnotenAdapter extends LazyListAdapter<Knoten,ActivityMailLocal.MailRow>
    {
        public void bindSource(final ItemListView source)
        {
            mailSource = source;

            if (mailSource == null)
            {
                return;
            }

            mailSource.refresh();
            setSource(mailSource.getItems());
        }

        @Override
        protected int getLayoutId(final Knoten dataItem)
        {
            // Every item uses the same mail_zeile row layout, whatever its data.
            return R.layout.mail_zeile;
        }

        @Override
        protected Knoten getItem(final ActivityMailLocal.MailRow zeile)
        {
            return zeile.getKnoten();
        }

        @Override
        protected void bind(final ActivityMailLocal.MailRow zeile,final Knoten data)
        {
            zeile.setKnoten(data);
        }

        @Override
        protected ActivityMailLocal.MailRow createView(final Knoten forData)
        {
            // forData is not used; a row gets its Knoten later through bind.
            return new ActivityMailLocal.MailRow();
        }
    }

    private class MailRow extends ClickableMailListItem
    {
        private EbeneIndikator ebeneIndikator;

        public MailRow()
        {
            super(ActivityMailLocal.this, R.layout.mail_zeile);
        }

        private ActivityMailLocal getOuter()
        {
            return ActivityMailLocal.this;
        }

        private void setupRowMenu()
        {
            final MailListItem.ItemMenuBuilder   builder = new MailListItem.ItemMenuBuilder(innerView,R.menu.easy_mail_zeile);
            builder.addToggleReadItem();
            builder.addDeleteItem();
            builder.addArchiveItem();
            builder.addToStackItem();
        }

        private void updateBackground()
        {
            // The level indicator is reset to 0 whenever a row is deselected or its content is
            // bound again.
            ebeneIndikator.setEbene(0);
        }

        @Override
        public void setLazySelected(boolean selected)
        {
            super.setLazySelected(selected);
            if (!selected)
            {
                updateBackground();
            }
            else
            {
                // Selecting a row expands it and binds its content again; bindContent ends with
                // updateBackground, so the level is reset on this path too.
                expanded = true;
                bindContent();
            }

        }

        @Override
        protected void bindContent()
        {
            super.bindContent();
            updateBackground();
        }

        @Override
        protected void onFinishInflate()
        {
            super.onFinishInflate();

            // The indicator is looked up only after inflation; updateBackground depends on it
            // being set here.
            ebeneIndikator = (EbeneIndikator)findViewById(R.id.cz_ebene);
            innerView.setOnClickListener(new View.OnClickListener()
                                      {
                                          @Override
                                          public void onClick(final View v)
                                          {
                                              // Clicks on a row that has no Knoten bound yet are
                                              // ignored.
                                              if (knoten == null)
                                              {
                                                  return;
                                              }

                                              // Items whose parent is not a local folder become
                                              // the selector's value before being shown; items in
                                              // a local folder are only shown.
                                              if (!CardFactory.isLocalFolder(knoten.getParent()))
                                              {
                                                  getOuter().selector.setValue(knoten);
                                              }
                                              getOuter().showKnoten(knoten);
                                          }
                                      }
            );

            // The row menu is built after inflation because its builder needs innerView.
            setupRowMenu();
        }
    }
}
