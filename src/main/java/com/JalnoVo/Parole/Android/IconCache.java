/*
 * Keeps a registry of icons keyed by a numeric sort key and binds them, or a node's own image
 * bytes, to image views. A static block numbers the built-in table and stores each icon under its
 * key. It also builds, from sortOrder, the ordered list that byIndex and count expose; loadAll can
 * add icons from a resource array once, and register appends them. bind first prepares a
 * credential avatar, then decodes and caches the node's bytes on its IconData. Only when no
 * drawable results does it fall back to the icon keyed by the node's icon type, then to a default.
 */
package com.JalnoVo.Parole.Android;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.JalnoVo.Android.Tools.AvatarDrawable;
import com.JalnoVo.Android.Tools.AvatarDrawable.AvatarStyle;
import com.JalnoVo.Android.Widget.ImageFitView;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Video.R;

import java.util.ArrayList;

public class IconCache {

   /**
    * Fallback for unknown keys in resolve and setIconById; it is not stored in byResId or the
    * ordered list, so positionOf never finds it.
    */
   private static IconCache defaultIcon =
      new IconCache(R.drawable.unknown_folder);

   /**
    * The second constructor argument starts a run of keys: pin_blau gets 30 and the four icons
    * after it get 31 to 34, while the -100 run yields 100, 101 and 102 because the stored key is
    * made positive.
    */
   public static final IconCache[] icons = {

      new IconCache(R.drawable.nofolder),
      new IconCache(R.drawable.icon_app_abstand),
      new IconCache(R.drawable.icon_app_thumb),
      new IconCache(R.drawable.icon_app_status),
      new IconCache(R.drawable.icon_app_attach),

      new IconCache(R.drawable.folder_standard,10),
      new IconCache(R.drawable.folder_gruen),
      new IconCache(R.drawable.folder_blau),
      new IconCache(R.drawable.folder_rot),

      new IconCache(R.drawable.folder_standard_c, 20),
      new IconCache(R.drawable.folder_gruen_c),
      new IconCache(R.drawable.folder_blau_c),
      new IconCache(R.drawable.folder_rot_c),

      new IconCache(R.drawable.pin_blau,30),
      new IconCache(R.drawable.pin_rot),
      new IconCache(R.drawable.pin_gelb),
      new IconCache(R.drawable.unknown_folder),
      new IconCache(R.drawable.pin_gruen),

      new IconCache(R.drawable.iconminus_v0,40),
      new IconCache(R.drawable.mist_v0),
      new IconCache(R.drawable.unknown_folder),
      new IconCache(R.drawable.hakerl1_v0),

      new IconCache(R.drawable.rufzeichen2_gelb),
      new IconCache(R.drawable.fragezeichenv3_g2),
      new IconCache(R.drawable.fragezeichenv3_rot),
      new IconCache(R.drawable.rufzeichen2_rot),

      new IconCache(R.drawable.glas2_sg_1,50),
      new IconCache(R.drawable.glas2_sg_5),
      new IconCache(R.drawable.glas2_sg_10),
      new IconCache(R.drawable.glas2_sg_0),
      new IconCache(R.drawable.glas2_sr_1,60),
      new IconCache(R.drawable.glas2_sr_5),
      new IconCache(R.drawable.glas2_sr_10),

      new IconCache(R.drawable.gesicht_v1_0,70),
      new IconCache(R.drawable.gesicht_v1_1),
      new IconCache(R.drawable.gesicht_v1_2),
      new IconCache(R.drawable.gesicht_v1_3),
      new IconCache(R.drawable.gesicht_v1_4),
      new IconCache(R.drawable.gesicht_v1_5),

      new IconCache(R.drawable.linkringe_v0,80),
      new IconCache(R.drawable.abstandhalter_a3_5),
      new IconCache(R.drawable.sternfav_aus),
      new IconCache(R.drawable.sternfav_ein),

      new IconCache(R.drawable.img_btn_mail_mode_normal,90),
      new IconCache(R.drawable.img_btn_mail_local_normal),
      new IconCache(R.drawable.img_btn_mail_unread_normal),
      new IconCache(R.drawable.img_btn_archive2),
      new IconCache(R.drawable.img_at_v0),

      new IconCache(R.drawable.buttonkey_v0_0,-100),
      new IconCache(R.drawable.buttonkey_v0_1),
      new IconCache(R.drawable.buttonkey_v0_2),

      new IconCache(R.drawable.keylockleiste3_v3_1,-110),
      new IconCache(R.drawable.keylockleiste3_v3_2),
      new IconCache(R.drawable.keylockleiste3_v3_3),
      new IconCache(R.drawable.keylockleiste3_v3_5),

      new IconCache(R.drawable.knotenseitenteile_t1,-120),
      new IconCache(R.drawable.knotenseitenteile_t2),
      new IconCache(R.drawable.knotenseitenteile_t3),
      new IconCache(R.drawable.knotenseitenteile_t4),

      new IconCache(R.drawable.linkkugel2_v3_0,-130),
      new IconCache(R.drawable.linkkugel2_v3_1),
      new IconCache(R.drawable.linkkugel2_v3_2),

      new IconCache(R.drawable.raufrunter_v0,-140),
      new IconCache(R.drawable.terrashere_jalnovo_logo),

      new IconCache(R.drawable.lockkey_v0),
      new IconCache(R.drawable.lockkeynoad_v0),

      new IconCache(R.drawable.android_robot),

   };

   /**
    * Sort keys in the order the ordered list exposes them; keys not listed here, such as 33, 42
    * and every key from 100 up, stay out of that list with position -1.
    */
   private static final int[] sortOrder = {

      0x0, 0x1, 0x2, 0x3, 0x4,

      43, 40, 44, 47, 45, 46, 41,

      31, 32, 34, 30,

      10, 11, 12, 13,
      20, 21, 22, 23,

      53, 50, 51, 52,

      60, 61, 62,
      70, 71, 72, 73, 74, 75,
      
      81, 80, 82, 83,
      
      90, 91, 92, 93, 94
      
   };

   /**
    * resolve checks this table before byResId, so icon types 0 to 4 never reach the built-in icons
    * with those keys; a null entry makes bind clear the view and return false, and only type 1
    * gets an image.
    */
   private static IconCache[] builtinIcons = {
      null,
      new IconCache(R.drawable.transparent_thumb),
      null,
      null,
      null
   };

   /**
    * Drawable resource that setIcon shows when no drawable is held.
    */
   public final int resId;

   /**
    * 0 for icons in the ordered list; loadFromArray sets 2 for crowned and 1 for negative-key
    * entries, and the static block leaves unlisted built-ins at 2.
    */
   public int kind;

   /**
    * When set, setIcon prefers it over resId; only strict loading and copy fill it.
    */
   public Drawable drawable;

   /**
    * Source passed to loadFromArray; null for the built-in table and for loadAll.
    */
   public String sourceName;

   private static boolean loaded = false;

   /**
    * Key under which byResId stores the icon; it is made non-negative before storing.
    */
   public int sortKey;

   /**
    * Index in the ordered list, or -1 when the icon is not listed.
    */
   public int position;

   /**
    * Despite the name, keyed by sortKey, not by resource id; lookup, byId and positionOf all take
    * a sort key.
    */
   private static SparseArray<IconCache> byResId
      = new SparseArray<IconCache>();

   private static ArrayList<IconCache> ordered;

   static {
      // a non-zero key starts a run; following icons count on from it (downwards for negative keys)
      int ord = 0;
      for (IconCache icon : icons) {
         if (icon.sortKey != 0) ord = icon.sortKey;
         // Negative runs are stored as positive keys, while ord keeps its sign so the run keeps
         // counting down.
         icon.sortKey = Math.abs(ord);
         ord += ord >= 0 ? 1 : -1;
         byResId.put(icon.sortKey, icon);
         icon.position = -1;
         // Provisional kind: 1 for a zero key, else 2; the loop below resets listed icons to 0.
         icon.kind = icon.sortKey>0?2:1;
      }
      ordered = new ArrayList<IconCache>();
      // Builds the display order; key 31 is the thirteenth entry, so pin_rot gets position 12.
      for (int k=0; k<sortOrder.length; k++) {
         IconCache icon = byResId.get(sortOrder[k]);
         if (icon != null) {
            ordered.add(icon);
            icon.position = ordered.size()-1;
            icon.kind = 0;
         }
      }
   }


   public static IconCache byIndex(int k) {
      // Out-of-range indexes, negative ones included, give null rather than an exception.
      if (k>=0 && k<ordered.size()) {
         return ordered.get(k);
      }
      return null;
   }

   public static int count() {
      return ordered.size();
   }

   /**
    * The copy keeps image, key and source but gets position -1 and kind 0, and is not registered.
    */
   private IconCache(IconCache other) {
      resId = other.resId;
      sortKey = other.sortKey;
      position = -1;
      this.drawable = other.drawable;
      sourceName = other.sourceName;
   }

   private static IconCache resolve(int resId) {
      // Types 0 to 4 come from builtinIcons even when that entry is null; any other type is looked
      // up by key, so type 31 gives pin_rot and an unknown type gives defaultIcon.
      if (resId >= 0 && resId < builtinIcons.length) {
         return builtinIcons[resId];
      }
      IconCache icon = byResId.get(resId);
      return icon == null ? defaultIcon : icon;
   }

   public static IconCache lookup(int resId) {
      // Returns null for an unregistered key, unlike resolve.
      return byResId.get(resId);
   }

   public static int positionOf(int resId) {
      IconCache cache = byResId.get(resId);
      return cache == null ? -1 : cache.position;
   }


   private static Resources resourcesOf(View view) {
      // Without a view, resources come from BaumHandler's context, so that instance must already
      // exist.
      return view != null ? view.getResources()
         : BaumHandler.instance.getContext().getResources();
   }

   public static IconCache byId(int resId) {
      return byResId.get(resId);
   }

   /**
    * A null bitmap yields null. Round images become circular; for a chosen one a ring built by
    * AvatarDrawable at the bitmap's width is layered on top, keeping the plain circle when no ring
    * is built.
    */
   private static Drawable makeDrawable(Resources res, Bitmap bitmap, boolean round, boolean chosen) {
      if (bitmap == null) return null;

      if (round) {

         RoundedBitmapDrawable d
            = RoundedBitmapDrawableFactory.create(res, bitmap);
         d.setCircular(true);

         if (!chosen) {
            return d;
         }

         Drawable ring = new AvatarDrawable(bitmap.getWidth()).buildRingDrawable();
         if (ring == null) {
            return d;
         }

         return new LayerDrawable(new Drawable[] { d, ring });

      }

      return new BitmapDrawable(res, bitmap);
   }

   public static boolean bindIcon(Knoten node, ImageView view) {
      // When bind finds nothing, including icon type 0 whose builtin entry is null, the view gets
      // defaultIcon; the result is false only for a null view.
      return bind(node, view) || setDefaultIcon(view);
   }

   private IconCache(int resId) {
      this.resId = resId;
      this.sortKey = 0;
   }

   /**
    * Decodes the node's image bytes once and keeps the result in data.cached; a Drawable there is
    * reused, and any other non-null value marks bytes that failed, so they are not decoded again.
    */
   private static Drawable loadDrawable(Knoten.IconData data, View view) {
      if (data == null) return null;

      if (data.cached instanceof Drawable) {
         return (Drawable) data.cached;
      }

      // Without bytes nothing is decoded, so a cached non-Drawable value or an empty record yields
      // null.
      if (data.bytes == null) return null;

      if (data.cached == null) {
         try {
            BitmapFactory.Options opt
               = new BitmapFactory.Options();
            opt.inPurgeable = true;
            opt.inInputShareable = true;

            Bitmap b = BitmapFactory.decodeByteArray(data.bytes, 0, data.bytes.length, opt);
            if (b == null) {
               // A plain Object marks undecodable bytes, so later calls skip the decode.
               data.cached = new Object();
            } else {
               Knoten owner = data.getOwner();
               boolean cred = owner instanceof Credential;
               // Credential images are drawn round; a ring is added unless the credential is the
               // owner or has flag 38, the same test that picks the verified style in iconFor.
               boolean chosen = cred && !owner.hasFlag(38) && !((Credential) owner).isOwner();
               data.cached = makeDrawable(resourcesOf(view), b, cred, chosen);
            }
         } catch (Exception ex) {
            data.cached = new Object();
            return null;
         }
      }

      return data.cached instanceof Drawable
         ? (Drawable) data.cached : null;
   }


   private IconCache(int resId, int sortKey) {
      this.resId = resId;
      this.sortKey = sortKey;
   }

   private IconCache(int resId, int sortKey, Drawable drawable) {
      this(resId, sortKey);
      this.drawable = drawable;
   }

   /**
    * Builds an avatar of size 64: a credential with a shared label is shown by that label, styled
    * by its shared flags; otherwise by uuid and title, in the verified style for the owner or flag
    * 38.
    */
   public static AvatarDrawable iconFor(Credential cred) {
      if (cred == null) return null;

      final AvatarDrawable draw
         = new AvatarDrawable( 64)
         ;

      AvatarStyle style = AvatarStyle.Keypa;
      if (cred.hasSharedLabel()) {
         if (cred.isFlaggedShared()) {
            style = AvatarStyle.EmailDirekt;
         } else if (cred.isUnflaggedShared()) {
            style = AvatarStyle.EmailIndirekt;
         }
         // A null label falls through to the identity avatar, dropping the style chosen above.
         final String label = cred.getSharedLabel();
         if (label != null) {
            draw.setName(label, style);
            return draw;
         }
      }

      style = cred.isOwner() || cred.hasFlag(38)
         ? AvatarStyle.KeypaVerified : AvatarStyle.Keypa;
      draw.setIdentity(cred.getUuid(), cred.getTitle(), style);
      return draw;
   }



   /**
    * Only a credential with no bytes, nothing cached and icon type 2 gets a generated avatar; bind
    * calls this before loadDrawable, which returns null for missing bytes unless cached already
    * holds a Drawable.
    */
   private static void prepareIcon(Knoten node, Knoten.IconData data) {
      if (data.cached != null) return;

      if (!(node instanceof Credential)) return;

      if (data.bytes == null && data.type == 2) {
         data.cached = iconFor((Credential) node).buildAvatar();
      }

   }


   /**
    * Tries the node's own image first; if there is none, shows the icon keyed by the node's icon
    * type and reports whether one was found, so type 999 shows defaultIcon and returns true, while
    * type 0 clears the view and returns false.
    */
   public static boolean bind(Knoten node, ImageView view) {
      if (node != null && view != null) {

         Knoten.IconData id = node.getIconData();
         if (id == null) return false;

         if (id.cached == null) {
            prepareIcon(node, id);
         }

         Drawable drawable = loadDrawable(id, view);
         if (drawable != null) {
            view.setImageDrawable(drawable);
            return true;
         }

         IconCache ic = resolve(id.type);
         setIcon(ic, view);
         return ic != null;
      }
      return false;
   }



   /**
    * Same steps as the ImageView overload, for an ImageFitView.
    */
   public static boolean bind(Knoten node, ImageFitView view) {
      if (node != null && view != null) {

         Knoten.IconData id = node.getIconData();
         if (id == null) return false;

         if (id.cached == null) {
            prepareIcon(node, id);
         }

         Drawable drawable = loadDrawable(id, view);
         if (drawable != null) {
            view.setImageDrawable(drawable);
            return true;
         }

         IconCache ic = resolve(id.type);
         setIcon(ic, view);
         return ic != null;
      }
      return false;
   }

   public static boolean setIcon(IconCache cached, ImageView view) {
      if (view == null) return false;

      // A null icon clears the view and returns false.
      if (cached == null) {
         view.setImageDrawable(null);
         return false;
      }

      if (cached.drawable != null) {
         view.setImageDrawable(cached.drawable);
      } else {
         view.setImageResource(cached.resId);
      }
      
      return true;
   }


   public static boolean setIcon(IconCache cached, ImageFitView view) {
      if (view == null) return false;

      if (cached == null) {
         view.setImageDrawable(null);
         return false;
      }

      if (cached.drawable != null) {
         view.setImageDrawable(cached.drawable);
      } else {
         view.setImageResource(cached.resId);
      }

      return true;
   }

   public static boolean setDefaultIcon(ImageView view) {
      return setIcon(defaultIcon, view);
   }


   public static boolean setDefaultIcon(ImageFitView view) {
      return setIcon(defaultIcon, view);
   }


   public static boolean setIconById(int resId, ImageFitView view) {
      // Unknown keys fall back to defaultIcon, so the result is false only for a null view.
      if (view == null) return false;

      IconCache cache = lookup(resId);
      if (cache == null) {
         cache = defaultIcon;
      }

      return setIcon(cache, view);
   }

   public IconCache copy() {
      return new IconCache(this);
   }

   /**
    * Adds an icon under its sort key unless that key is taken, so built-in icons and earlier
    * entries win; only kind 0 icons join the ordered list, at its end.
    */
   private static boolean register(IconCache cache) {
      if (cache == null) return false;

      if (byResId.get(cache.sortKey) != null) {
         return false;
      }

      byResId.put(cache.sortKey, cache);
      if (cache.kind == 0) {
         cache.position = ordered.size();
         ordered.add(cache);
      }
      return true;
   }



   /**
    * An integer entry sets the current sort key and a boolean sets the crown flag; each string or
    * reference becomes an icon under the key's magnitude, after which the key steps on, downwards
    * if negative. For example [-5, A, B, true, C] gives A key 5 kind 1, B key 6 kind 1, C key 7
    * kind 2. Returns false only for a null array.
    */
   static boolean loadFromArray(String fileOrUrl, TypedArray arr, boolean strict) {
      if (arr == null) return false;

      int sortKey = 0;
      boolean crowned = false;

      for (int k=0; k<arr.length(); k++) {

         TypedValue tv = arr.peekValue(k);
         // A null entry still uses up a key and clears the crown flag.
         if (tv == null) {
            sortKey += sortKey < 0 ? -1 : 1;
            crowned = false;
            continue;
         }

         else if (tv.type >= TypedValue.TYPE_FIRST_INT
         &&   tv.type <= TypedValue.TYPE_LAST_INT
         &&   tv.type != TypedValue.TYPE_INT_BOOLEAN) {
            // Sets the key without moving on, and keeps any crown flag.
            sortKey = tv.data;
            continue;
         }

         else  if (tv.type == TypedValue.TYPE_INT_BOOLEAN) {
            crowned = arr.getBoolean(k, false);
            continue;
         }

         if (tv.type == TypedValue.TYPE_STRING
         ||  tv.type == TypedValue.TYPE_REFERENCE) {

            // skipped entries leave the sort key and the crown flag unchanged
            if (tv.resourceId == 0) {
               continue;
            }

            // Strict loading accepts only keys of magnitude 1000 or more and needs a drawable;
            // entries it rejects do not move the key.
            if (strict && Math.abs(sortKey)<1000) {
               continue;
            }

            Drawable drawable = null;
            try {

               if (strict) {
                  if ((drawable = arr.getDrawable(k)) == null) {
                     continue;
                  }
               }

               IconCache cache
                  = new IconCache(tv.resourceId, Math.abs(sortKey), drawable);

               // The crown flag takes precedence over a negative key.
               if (crowned) {
                  cache.kind = 2;
               } else if (sortKey < 0) {
                  cache.kind = 1;
               }

               cache.sourceName = fileOrUrl;
               // An entry whose key is already registered is dropped without notice.
               register(cache);

            } catch (Exception ex) {
               Log.e("icons", "load", ex);
            }

            // An entry that threw still moves the key on, unlike a skipped one.
            if (sortKey < 0) sortKey--;
            else sortKey++;
            crowned = false;
            continue;
         }

         // Any other value type uses up a key and clears the crown flag.
         sortKey += sortKey < 0 ? -1 : 1;
         crowned = false;
      }
      
      return true;
   }


   static void loadAll(Resources res) {
      if (loaded) return;
      // Set before loading, so loadAll runs at most once, even if the load throws.
      loaded = true;
      TypedArray arr = res.obtainTypedArray(
         R.array.iconsEasy);
      // Non-strict, so these icons hold only their resource id and are shown through
      // setImageResource.
      loadFromArray(null, arr, false);
      arr.recycle();
   }

}
