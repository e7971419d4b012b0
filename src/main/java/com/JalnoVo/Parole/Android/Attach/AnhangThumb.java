/*
 * Displays one attachment of a node as a tappable thumbnail with a name label and a long-press
 * menu. setAttached stores the node/attachment pair, then loadThumbnail decodes the attachment's
 * thumbnail bytes or falls back to a per-type icon from the static tables, and showName fills the
 * label. A tap first tries to hand a PGP key attachment to the key import screen and otherwise
 * opens the attachment viewer. The context menu items read the shared fields readOnly, iconAllowed
 * and imageLoaded to decide what is enabled, and report changes through the Channels dispatchers.
 * Child views are looked up in onFinishInflate, so the inflated layout must supply them.
 */
package com.JalnoVo.Parole.Android.Attach;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.threads.TaskManager;
import util.core.AppLog;
import util.core.StringUtils;

import com.JalnoVo.Android.Tools.ContextMenuHelper;
import com.JalnoVo.Android.Tools.DialogManager;
import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Parole.Android.Channels;
import com.JalnoVo.Parole.Android.Mail.ActivityPgpImportKey;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.Tools.ActionPrompter;
import com.JalnoVo.Parole.AttachmentInfo;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MediaType;
import com.JalnoVo.Video.R;

import java.util.HashMap;

public class AnhangThumb extends RelativeLayout
{
    /**
     * Maps each media type to the full-size attachment icon that getIcon returns when no thumbnail
     * bitmap can be shown.
     */
    private static HashMap<MediaType,Integer> attachIcons = new HashMap<>();
    /**
     * Quick-attach icons per type; Unknown shares the download icon, which getQuickIcon also
     * returns for any type without an entry.
     */
    private static HashMap<MediaType,Integer> quickAttachIcons = new HashMap<>();
    static
    {
        attachIcons.put(MediaType.Image, R.drawable.img_attachment_image);
        attachIcons.put(MediaType.Audio, R.drawable.img_attachment_audio);
        attachIcons.put(MediaType.Video, R.drawable.img_attachment_video);
        attachIcons.put(MediaType.File, R.drawable.img_attachment_file);
        attachIcons.put(MediaType.Download, R.drawable.img_attachment_download);
        attachIcons.put(MediaType.Text, R.drawable.img_attachment_text);
        attachIcons.put(MediaType.Html, R.drawable.img_attachment_html);
        attachIcons.put(MediaType.Unknown, R.drawable.img_attachment_unknown);

        quickAttachIcons.put(MediaType.Image, R.drawable.img_qickattach_image);
        quickAttachIcons.put(MediaType.Audio, R.drawable.img_qickattach_audio);
        quickAttachIcons.put(MediaType.Video, R.drawable.img_qickattach_video);
        quickAttachIcons.put(MediaType.File, R.drawable.img_qickattach_file);
        quickAttachIcons.put(MediaType.Download, R.drawable.img_qickattach_download);
        quickAttachIcons.put(MediaType.Text, R.drawable.img_qickattach_text);
        quickAttachIcons.put(MediaType.Html, R.drawable.img_qickattach_html);
        quickAttachIcons.put(MediaType.Unknown, R.drawable.img_qickattach_download);
    }

    /**
     * Current node/attachment pair; null until setAttached is called, and the getters and menu
     * checks test for that.
     */
    private AttachedPair attached;
    private ImageView thumbView;
    private ImageView overlayView;
    private TextView nameView;
    /**
     * True only after a thumbnail bitmap was decoded and shown; it gates the set-as-icon menu
     * item.
     */
    private boolean imageLoaded;
    private boolean readOnly;
    /**
     * Recomputed each time the context menu is about to open, from whether the node is editable.
     */
    private boolean iconAllowed;

    public AnhangThumb(Context context)
    {
        super(context);
    }

    public AnhangThumb(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Selects the overlay drawable by level; loadThumbnail passes 1 for a decoded video thumbnail
     * and 0 in every other case. It needs overlayView from onFinishInflate.
     */
    private void setOverlay(int index)
    {
        overlayView.getDrawable().setLevel(index);
    }

    /**
     * Returns the attachment's info, or null when nothing is attached or reading the info throws;
     * the failure is logged rather than passed on, so callers treat it like a missing attachment.
     */
    AttachmentInfo getAnhang()
    {
        try
        {
            return (attached == null || attached.anhang == null) ? null : attached.anhang.getInfo();
        }
        catch (Exception e)
        {
            AppLog.errorWithThrowable("AnhangThumb", "anhang", e);
            return null;
        }
    }

    public AttachedPair getAttached()
    {
        return attached;
    }

    public Knoten getKnoten()
    {
        return (attached == null) ? null : attached.knoten;
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        thumbView = (ImageView)findViewById(R.id.at_img);
        overlayView = (ImageView)findViewById(R.id.at_overlay);
        nameView = (TextView)findViewById(R.id.at_name);

        // Layout-editor previews stop here, after the child views are found but before the click
        // listener and context menu are attached.
        if (isInEditMode())
            return;

        thumbView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                openAnhang();
            }
        });

        initContextMenu();
    }

    /**
     * If measuring throws, the label text is logged and passed through stripSpecialChars, so every
     * char other than a letter, digit or space becomes a space; the exception still propagates, so
     * this pass fails but a later measure sees the simplified label.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        try
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        catch (RuntimeException e)
        {
            String text = nameView.getText().toString();
            AppLog.debug("AnhangThumb", "measure "+text);
            // replace special characters in the label before rethrowing
            nameView.setText(stripSpecialChars(text));
            throw e;
        }
    }

    /**
     * Passing the same pair object again does nothing, so repeated binds keep the decoded bitmap.
     * Otherwise imageLoaded is cleared; a pair without readable info gets the Unknown icon and
     * label, and one with info gets a type derived from it that drives both the icon fallback and
     * the label.
     */
    public void setAttached(AttachedPair pack)
    {
        if (attached == pack)
            return;

        attached = pack;
        imageLoaded = false;

        AttachmentInfo anhang = getAnhang();

        if (anhang == null)
        {
            loadThumbnail(null, MediaType.Unknown);
            if (nameView != null)
                nameView.setText(R.string.anhang_Unknown);
        }
        else
        {
            MediaType type = AttachmentFiles.typeOfInfo(anhang);
            loadThumbnail(anhang, type);
            showName(anhang, type);
        }
    }

    /**
     * Read-only disables the delete, move-to-first and set-as-icon items; it is read when the menu
     * is built and again when an item is chosen.
     */
    public void setReadOnly(boolean onOff)
    {
        readOnly = onOff;
    }

    /**
     * Used to import an attached public key
     *
     * @return true if ASCII key found
     */
    private boolean tryImportPgpKey()
    {
        AttachmentInfo anhang = attached.anhang.getInfo();
        if (anhang == null)
            return false;

        // Only an exact match on this MIME type is read as text; any other type returns false so
        // the normal viewer opens.
        String mimeType = "application/pgp-keys";
        if (!StringUtils.equal(mimeType, anhang.getMimeType()))
            return false;

        AttachmentFiles files = new AttachmentFiles(getContext(), attached.anhang);
        try
        {
            // Reads the whole attachment synchronously on the thread that handled the tap, with no
            // progress span; a read failure is logged and reported as false.
            String pgpKey = files.readAsText((TaskManager.Span) null);
            return startPgpImport(pgpKey);
        }
        catch (Exception e)
        {
            AppLog.warnWithListener("AnhangThumb", "pgp", e);
            return false;
        }
    }

    /**
     * The key import screen is used only when tryImportPgpKey started it; in every other outcome,
     * including an exception, the viewer activity receives the pair.
     */
    private void openAnhang()
    {
        try
        {
            if (tryImportPgpKey())
                return;
        }
        catch (Exception e1)
        {
            // ignored, the attachment is shown instead
        }

        ParoleActivity.startCall(getContext(), ActivityShowAnhang.class, attached);
    }

    /**
     * Null key text means nothing was read, so the caller falls back to the viewer; otherwise the
     * ASCII key is handed to the import activity.
     */
    private boolean startPgpImport(String asciiPgp)
    {
        if (asciiPgp == null)
            return false;

        ParoleActivity.startCall(getContext(), ActivityPgpImportKey.class, asciiPgp);
        return true;
    }

    /**
     * Context menu on thumbnail
     */
    private void initContextMenu()
    {
        // Without a DialogManager for this context, no context menu is registered for the
        // thumbnail.
        DialogManager dlg = DialogManager.fromContext(getContext());
        if (dlg == null)
            return;

        ContextMenuHelper helper = new ContextMenuHelper(thumbView, R.menu.thumb_menu_list)
        {
            @Override
            protected boolean canShow(DialogManager.MenuContext mCtx)
            {
                // Runs each time the menu is about to open: it hands the pair to the menu context,
                // clears iconAllowed, refuses the menu when node or pair is missing, and only then
                // records the node's editability.
                mCtx.data = attached;
                iconAllowed = false;

                Knoten node = getKnoten();
                if (node == null)
                    return false;

                if (attached == null)
                    return false;

                iconAllowed = node.isEditable();
                return true;
            }

            @Override
            protected void onCreateContextMenu(ContextMenu menu, DialogManager.MenuContext mCtx)
            {
            }
        };

        dlg.registerContextMenu(helper);

        // Delete re-checks readOnly and the node on selection, since either can change after the
        // menu was built. ActionPrompter receives the node and the attachment keys; the thumbnail
        // refresh is dispatched both when start returns true and when the prompter reports
        // failure.
        helper.addListener(R.id.menuItemThumb_delete, new MenuItemController()
        {
            @Override
            public boolean isItemEnabled(MenuItem item)
            {
                return !readOnly && getKnoten() != null;
            }

            @Override
            public boolean onItemSelected(MenuItem item)
            {
                Knoten node = getKnoten();
                if (node == null || readOnly)
                    return false;

                ActionPrompter task = new ActionPrompter(getActivity(), attached.knoten, attached.anhang.getKeys())
                {
                    @Override
                    protected void onFailed(boolean schon)
                    {
                        Channels.ImageViewRefresher.dispatch(thumbView, null);
                    }
                };

                boolean ok = task.start();
                if (ok)
                    Channels.ImageViewRefresher.dispatch(thumbView, null);

                return ok;
            }
        });


        helper.addListener(R.id.menuItemThumb_first, new MenuItemController()
        {
            @Override
            public boolean isItemEnabled(MenuItem item)
            {
                return !readOnly && getKnoten() != null;
            }

            @Override
            public boolean onItemSelected(MenuItem item)
            {
                Knoten node = getKnoten();
                if (node == null || readOnly)
                    return false;

                // Moves this attachment's stream to index 0 in the node, then refreshes the
                // thumbnail and dispatches a reset carrying the node.
                node.moveStreamTo(attached.anhang.getKeys(), 0);
                Channels.ImageViewRefresher.dispatch(thumbView, null);
                Channels.onReset.dispatch(thumbView, node);

                return true;
            }
        });

        helper.addListener(R.id.menuItemThumb_asIcon, new MenuItemController()
        {
            @Override
            public boolean isItemEnabled(MenuItem item)
            {
                // Enabled only when all four hold: a node exists, canShow found it editable, a
                // bitmap was decoded, and the view is not read-only.
                return getKnoten() != null && iconAllowed && imageLoaded && ! readOnly;
            }

            @Override
            public boolean onItemSelected(MenuItem item)
            {
                Knoten node = getKnoten();
                // On selection the attachment must also have readable info with non-null thumbnail
                // bytes; if any check fails nothing changes and false is returned.
                if(node == null || ! iconAllowed || ! imageLoaded)
                    return false;

                AttachmentInfo anhang = attached.anhang.getInfo();
                if (anhang == null)
                    return false;

                byte[] bytes = anhang.getThumbnail();
                if (bytes == null)
                    return false;

                node.setIcon(bytes);
                // The icon is replaced by the raw thumbnail bytes with icon type 2 and the stock icon
                // id cleared.
                node.setIconType((byte) 2);
                node.setIconId(0);

                Channels.onReset.dispatch(thumbView, node);
                return true;
            }
        });

        helper.addListener(R.id.menuItemThumb_details, new MenuItemController()
        {
            @Override
            public boolean isItemEnabled(MenuItem item)
            {
                return attached != null;
            }

            @Override
            public boolean onItemSelected(MenuItem item)
            {
                ParoleActivity.startCall(AnhangThumb.this.getContext(), ActivityShowAnhangDetails.class, attached);
                return true;
            }
        });

        helper.addListener(R.id.menuItemThumb_toStack, new MenuItemController()
        {
            @Override
            public boolean isItemEnabled(MenuItem item)
            {
                return attached != null;
            }

            @Override
            public boolean onItemSelected(MenuItem item)
            {
                // Adds the node and attachment keys to the attachment cache held in settings, then
                // shows a toast with the label text (empty when there is no label) and dispatches
                // a generic event from this view.
                ParoleActivity.settings.attachCache.addFileWithVersion(attached.knoten, attached.anhang.getKeys());

                String name = (nameView == null)
                    ? ""
                    : nameView.getText().toString();

                String text = AnhangThumb.this.getResources().getString(R.string.msg_toStack, name);
                Toast.makeText(AnhangThumb.this.getContext(), text, Toast.LENGTH_SHORT).show();

                Channels.onEvent.dispatch(AnhangThumb.this, null);
                return true;
            }
        });
    }

    /**
     * Keeps spaces, letters and digits and turns every other char into a space, so the length is
     * unchanged; for example "a.b-1" becomes "a b 1". Null or empty text is returned as is.
     */
    private String stripSpecialChars(String text)
    {
        if (StringUtils.isEmpty(text))
            return text;

        char[] chars = text.toCharArray();
        for (int idx = 0; idx < chars.length; idx++)
        {
            char c = chars[idx];
            if (c == ' ')
                continue;

            if (Character.isLetter(c))
                continue;

            if (Character.isDigit(c))
                continue;

            chars[idx] = ' ';
        }

        return new String(chars);
    }

    /**
     * return icon resource for quick-icon
     */
    public static int getQuickIcon(MediaType type)
    {
        Integer iconID = quickAttachIcons.get(type);
        if (iconID == null)
            return R.drawable.img_qickattach_download;

        return iconID;
    }

    /**
     * try image, else default icon by type
     */
    private void loadThumbnail(AttachmentInfo anhang, MediaType type)
    {
        // Cleared first so a failed or skipped decode leaves the set-as-icon item disabled.
        imageLoaded = false;

        // Before inflation finishes there is no image view, so nothing is drawn and imageLoaded
        // stays false.
        if (thumbView == null)
            return;

        try
        {
            byte[] bytes = (anhang == null) ? null : anhang.getThumbnail();

            Bitmap bmp = null;
            if (bytes != null)
            {
                // These options let the decoder keep a reference to the byte array and purge pixel
                // memory; newer platform releases ignore both flags.
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPurgeable = true;
                opt.inInputShareable = true;

                // decodeByteArray returns null for bytes it cannot decode, which takes the icon
                // branch below rather than the catch.
                bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
            }

            if (bmp != null)
            {
                thumbView.setImageBitmap(bmp);
                imageLoaded = true;

                setOverlay((type == MediaType.Video) ? 1 : 0);
            }
            else
            {
                setOverlay(0);
                thumbView.setImageResource(getIcon(type));
            }
        }
        catch (Exception e)
        {
            // Any exception while decoding or displaying retries the type icon with overlay level
            // 0; a second failure is swallowed so loadThumbnail does not pass it on.
            try
            {
                setOverlay(0);
                thumbView.setImageResource(getIcon(type));
            }
            catch (Exception e1)
            {
            }
        }
    }

    /**
     * anhang name as label
     */
    private void showName(AttachmentInfo anhang, MediaType type)
    {
        if (nameView == null)
            return;

        if (anhang == null)
        {
            nameView.setVisibility(GONE);
            return;
        }

        // A non-null name is shown verbatim; otherwise the type's label string is used, and a type
        // with no label hides the view and returns early.
        String name = anhang.getName();
        try
        {
            if (name != null)
                nameView.setText(name);
            else
            {
                Integer id = AttachmentFiles.typeLabelId(type);

                if (id == null)
                {
                    nameView.setVisibility(GONE);
                    return;
                }

                nameView.setText(id.intValue());
            }
        }
        catch (Exception e)
        {
            // Any exception blanks the label, which still ends up visible below.
            nameView.setText("");
        }
        nameView.setVisibility(VISIBLE);
    }

    /**
     * Falls back to the unknown icon for a type missing from attachIcons, including null.
     */
    public static int getIcon(MediaType type)
    {
        Integer iconID = attachIcons.get(type);
        if (iconID == null)
            // default unknown
            return R.drawable.img_attachment_unknown;

        return iconID;
    }
}
