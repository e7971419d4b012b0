/*
 * Wraps an embedded HTTP server so that attachments and data streams can be opened by URL. Callers
 * register a source and get back a key, stored in the entries map and served by
 * CacheResourceHandler. resolveUrl and getUri turn a key into a full URL under the server's base
 * URL. ensureStarted creates the server lazily on a random port and keeps it; clearEntries stops
 * it and empties the map, and a later registration starts it again. The entries map is also the
 * lock for the server field.
 */
package com.JalnoVo.Parole.Android;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import app.hydrate.ByteSource;
import app.hydrate.LazyStream;
import app.hydrate.SeekableSource;
import com.JalnoVo.MiniWeb.Block;
import com.JalnoVo.MiniWeb.ClientRequest;
import com.JalnoVo.MiniWeb.FallbackHandler;
import com.JalnoVo.MiniWeb.LayoutState;
import com.JalnoVo.MiniWeb.ResourceHandler;
import com.JalnoVo.MiniWeb.ResourceSource;
import com.JalnoVo.MiniWeb.ServerConfig;
import com.JalnoVo.MiniWeb.ServerEvent;
import com.JalnoVo.MiniWeb.ServerEventType;
import com.JalnoVo.MiniWeb.UrlCodec;
import com.JalnoVo.MiniWeb.WebNode;
import com.JalnoVo.Parole.Android.Attach.AttachmentFiles;
import com.JalnoVo.Parole.Android.Hilfe.HelpPage;
import com.JalnoVo.Parole.Android.Hilfe.QuickInfoLoader;
import com.JalnoVo.Parole.AttachmentInfo;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.files.share.AppConfig;
import util.core.FileNames;
import util.core.StreamException;
import util.core.StringUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

/** Connection of {@link com.JalnoVo.MiniWeb.WebServer} with Parole specific parts. */
public class WebServer
   {
   /**
    * Holds the application context when one is available, so a passed activity is not kept.
    */
   private Context context;
   private com.JalnoVo.MiniWeb.WebServer server;
   /**
    * Maps key to served attachment; a key may map to null while registerNamedAttachment reserves a
    * name.
    */
   private HashMap<String, CachedAttachment> entries = new HashMap<>();

   public WebServer( Context context )
      {
      this.context = context;
      // getApplicationContext() may return null, in which case the given context is kept.
      if( this.context != null )
         this.context = context.getApplicationContext();
      if( this.context == null )
         this.context = context;
      }

   private ServerConfig buildConfig()
      {
      ServerConfig rc = new ServerConfig();

      rc.setupDefaults();
      rc.setupMimeTypes();
      rc.addMimeType( ".ico", "image/x-icon" );
      // Only a starting value: ensureStarted sets a new port before every start.
      rc.setPort( 8536 );

      // serves the registered cache entries
      CacheResourceHandler resHandler = new CacheResourceHandler( "" );
      rc.getRoot().register( resHandler );

      // fetch customized resource-handler
      ResourceHandler customRes = null;
      ParolePluginManager parolePluginManager = new ParolePluginManager( context );
      // Custom resources are used only when the plugin manager reports them and the app config
      // yields a resource directory; otherwise the built-in handler serves the res prefix.
      if( parolePluginManager.hasCustomResources() )
         {
         File customPath = new AppConfig( context ).getResourceDir();

         if( customPath != null )
            customRes = new ResourceSource( "res", customPath.getAbsolutePath(), context );
         }

      // prefer customized resource-handler
      rc.setResources( customRes == null ? new ResourceHandler( "res", context ) : customRes );
      rc.setupHandlers();

      // Gives every known attachment extension a MIME type, matching the extensions
      // AttachmentFiles supplies when naming cache keys.
      for( String ext : AttachmentFiles.getKnownExtensions() )
         rc.addMimeType( "." + ext, AttachmentFiles.getMimeForExtension( ext ) );

      return rc;
      }

   /**
    * Treats a request path as a cache key and takes the content from the matching
    * CachedAttachment.
    */
   private class CacheResourceHandler extends WebNode
      {
      private FallbackHandler fallbackCache = new FallbackHandler();

      protected CacheResourceHandler( String pathPrefix )
         {
         super( pathPrefix );
         }

      @Override
      protected Block open( String file, ClientRequest clientRequest )
         {
         CachedAttachment cacheEntry;

         synchronized( entries )
            {
            cacheEntry = entries.get( file );
            }
         // Null for an unknown key, for a reserved name whose value is null, or for an attachment
         // without readable data.
         return cacheEntry == null ? null : cacheEntry.openStream();
         }

      @Override
      protected boolean isFile( String file )
         {
         synchronized( entries )
            {
            return entries.containsKey( file );
            }
         }

      @Override
      protected LayoutState resolve( LayoutState request )
         {
         super.resolve( request );

         // Paths that the parent resolution leaves without a target still get fallbackCache when
         // they are registered keys.
         if( request.target == null && isFile( request.path ) )
            request.target = fallbackCache;

         return request;
         }

      }

   /**
    * Extracts a URL for a given resource name.
    *
    * @param resource the resource
    * @return the url if the server exists or
    * <code>null</code> if there is no server yet.
    */
   public String resolveUrl( String resource )
      {
      if( null == resource )
         return null;

      String baseUrl;

      synchronized( entries )
         {
         if( null == server )
            return null;
         baseUrl = server.getConfig().getBaseUrl();
         }

      // Plain concatenation: base URL B and resource "a.png" give B + "/a.png"; the resource is
      // not encoded here.
      return baseUrl + "/" + resource;
      }

   public boolean isRunning()
      {
      synchronized( entries )
         {
         return server != null && server.isRunning();
         }
      }

   public void removeEntry( String key )
      {
      if( key == null )
         return;

      synchronized( entries )
         {
         entries.remove( key );
         }
      }

   public void clearEntries()
      {
      synchronized( entries )
         {
         // The server object is kept after stopping, so ensureStarted restarts the same instance
         // on a fresh random port.
         if( server != null )
            server.stop();
         entries.clear();
         }
      }

   /**
    * Returns the key of an entry already serving this same attachment object, compared by
    * identity. Otherwise it starts the server if needed and registers a new entry with a random
    * key. Null for a null source or when the server cannot run.
    */
   public String registerAttachment( Knoten.Attachment source )
      {
      if( source == null )
         return null;

      synchronized( entries )
         {
         // reuse an entry already serving this attachment
         for( CachedAttachment a : entries.values() )
            if( a != null && a.source == source )
               return a.key;
         }

      ensureStarted();

      // create file-cached handler
      CachedAttachment handler = new CachedAttachment( source );

      synchronized( entries )
         {
         // server failed?
         if( server == null || !server.isRunning() )
            return null;

         entries.put( handler.key, handler );
         }
      return handler.key;
      }

   //
   //  Cache entries
   //

   /** Handler for serving files from a {@link Knoten.Attachment} */
   private class CachedAttachment
      {
      public final Knoten.Attachment source;
      public final String key;
      private String mimeType;
      /**
       * Data supplier, read only when source is null.
       */
      private LazyStream request;

      /** Attachment without server-tag id. */
      public CachedAttachment( Knoten.Attachment source )
         {
         this( source, null );
         }

      /**
       * Attachment with server-tag id.
       *
       * @param serverTag automatically generate a name if <code>null</code>
       */
      public CachedAttachment( Knoten.Attachment source, String serverTag )
         {
         this.source = source;

         key = makeFileName( serverTag );
         }

      /**
       * Sets mimeType as a side effect, falling back to application/octet-stream. Returns the tag
       * when given, else a random UUID-based name plus the extension AttachmentFiles knows for
       * that type, if any.
       */
      private String makeFileName( String serverTag )
         {
         AttachmentInfo info = source == null ? null : source.getInfo();
         if( info != null )
            mimeType = info.getMimeType();
         if( mimeType == null )
            mimeType = "application/octet-stream";

         if( serverTag != null )
            return serverTag;

         // append an extension
         String rc = FileNames.format( UUID.randomUUID() , true);
         if( mimeType == null )
            return rc;

         String ext = AttachmentFiles.getExtensionForMime( mimeType );
         if( ext != null )
            rc += "." + ext;
         return rc;
         }

      /**
       * Wraps a stream with no attachment; the given MIME type is kept, or replaced by
       * application/octet-stream when null, and the key is random.
       */
      public CachedAttachment( LazyStream request, String mime )
         {
         source = null;
         this.request = request;
         mimeType = mime;

         key = makeFileName( null );
         }

      public AttachmentStream openStream()
         {
         AttachmentStream stream = new AttachmentStream();
         // Null when neither source nor request produced a ByteSource, so open() reports the path
         // as not servable.
         return stream.reader == null ? null : stream;
         }

      private class AttachmentStream extends Block
         {
         public ByteSource reader;

         public AttachmentStream()
            {
            // get access to the actual attachment data
            openSource();
            }

         /**
          * The attachment takes precedence over the request; data that is not a ByteSource leaves
          * reader null.
          */
         private void openSource()
            {
            SeekableSource data = null;
            if( source != null )
               {
               data = source.openStream();
               }
            else if( request != null )
               {
               data = request.getData();
               }
            reader = data instanceof ByteSource ? (ByteSource) data : null;
            }

         @Override
         public void seek( long position ) throws IOException
            {
            try
               {
               reader.seek( (int) position );
               }
            catch( StreamException e )
               {
               // An IOException cause is unwrapped, so callers see the original I/O failure.
               if( e.getCause() instanceof IOException )
                  throw (IOException)e.getCause();
               throw new IOException( e );
               }
            }

         @Override
         public int read( byte[] buffer, int offset, int maxLen )
            {
            try
               {
               // Reports end of data as -1 itself instead of passing a read at the end on to the
               // reader.
               if( reader.getPosition() >= reader.getLength() )
                  return -1;
               return reader.read( buffer, offset, maxLen );
               }
            catch( StreamException e )
               {
               // read() cannot declare IOException, so the exception is thrown unchecked through
               // rethrow.
               if( e.getCause() instanceof IOException )
                  throw rethrow( e.getCause() );
               throw rethrow( new IOException( e ) );
               }
            }

         @Override
         public String getMimeType()
            {
            return mimeType;
            }

         @Override
         public long getLength()
            {
            return reader.getLength();
            }

         @Override
         public void close() throws IOException
            {
            super.close();
            }

         @Override
         public boolean isSeekable()
            {
            return true;
            }

         // throws a checked exception without declaring it
         @SuppressWarnings( "unchecked" )
         private <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T
            {
            // The cast to the type parameter is erased and unchecked, so the original checked
            // exception is thrown as it is; the RuntimeException return type only lets callers
            // write throw rethrow(...).
            throw (T)thrown;
            }

         }
   }

   /**
    * Creates the server once, then tries up to ten random ports until a start succeeds. Returns
    * true if it is running and false when every attempt fails. The lock is held throughout, so
    * registrations wait for startup.
    */
   public boolean ensureStarted()
      {
      synchronized( entries )
         {
         if( server != null && server.isRunning() )
            return true;

         if( server == null )
            {
            server = new com.JalnoVo.MiniWeb.WebServer( buildConfig() );
            server.setEventListener( new com.JalnoVo.MiniWeb.WebServer.EventListener()
            {
            @Override
            public void onEvent( ServerEvent event )
               {
               if( event.type == ServerEventType.ServerException )
                  Log.e( "WebService", event.message );
               }
            } );

            server.setResourceClass( HelpPage.class.getName() );
            }

         Random random = new Random();

         // try up to 10 random ports
         for( int i = 0; i < 10 && !server.isRunning(); i++ )
            {
            // nextInt(100) yields 0 to 99, so ports range from 8536 to 8635; the same port may be
            // tried twice.
            server.getConfig().setPort( 8536 + random.nextInt( 100 ) );
            server.start();

            if( server.isRunning() )
               return true;
            }

         return false;
         }
      }

   public com.JalnoVo.MiniWeb.WebServer getServer()
      {
      return server;
      }

   public String registerRequest( LazyStream request, String mimeType )
      {
      if( request == null )
         return null;

      // The running check is repeated before insertion because the lock is released while the
      // handler is built.
      ensureStarted();

      synchronized( entries )
         {
         // server failed?
         if( server == null || !server.isRunning() )
            return null;
         }

      // create file-cached handler
      CachedAttachment handler = new CachedAttachment( request, mimeType );

      synchronized( entries )
         {
         // server failed?
         if( server == null || !server.isRunning() )
            return null;

         entries.put( handler.key, handler );
         }

      return handler.key;
      }

   /**
    * Registers under a caller-chosen name. If an entry already has that name, it returns the name
    * when that entry serves the same attachment object and null when another one has it.
    */
   public String registerNamedAttachment( Knoten.Attachment source, String name )
      {
      if( source == null || StringUtils.isEmpty( name ) )
         return null;

      // The name check and the null placeholder are done in one locked step; the placeholder is
      // removed again if the server is not running afterwards.
      synchronized( entries )
         {
         // search for a matching entry
         for( CachedAttachment a : entries.values() )
            if( a != null && StringUtils.equal( a.key, name ) )
               return a.source == source ? name : null;

         // reserve the name during startup
         entries.put( name, null );
         }

      ensureStarted();

      synchronized( entries )
         {
         // server failed?
         if( !server.isRunning() )
            {
            entries.remove( name );
            return null;
            }
         }

      // create file-cached handler
      CachedAttachment handler = new CachedAttachment( source, name );

      synchronized( entries )
         {
         // server failed?
         if( !server.isRunning() )
            {
            entries.remove( name );
            return null;
            }

         entries.put( handler.key, handler );
         }
      return handler.key;
      }

   /**
    * Null when the server was never created or fileName is null.
    */
   public Uri getUri( String fileName )
      {
      String url = resolveUrl( fileName );
      if( url == null )
         return null;
      return Uri.parse( url );
      }

   /**
    * Asks whether the resource configuration resolves /res/raw/<fileName> to a node holding that
    * file; false without a server, for an empty name or an invalid URI.
    */
   public boolean hasRawResource( String fileName )
      {
      synchronized( entries )
         {
         if( server == null )
            return false;
         if( StringUtils.isEmpty( fileName ) )
            return false;

         try
            {
            String testFile = "/res/raw/" + fileName;
            LayoutState request = server.getConfig().resolve( new URI( testFile ) );
            if( request == null || request.root == null )
               return false;
            return request.root.hasFile( testFile );
            }
         catch( URISyntaxException e )
            {
            return false;
            }
         }
      }

   public String getBaseUrl()
      {
      // Reads the field once, so the null check and the call use the same object; null until
      // ensureStarted has created the server.
      com.JalnoVo.MiniWeb.WebServer current = server;
      if( current == null )
         return null;
      return current.getConfig().getBaseUrl();
      }

   /**
    * Builds the quick-info URL: body "x" and blockId "7" give base +
    * "/res/raw/quickinfo_body_x.asp?b=7", and an empty body drops the "_x" part. Only blockId is
    * URL-encoded.
    */
   public String getQuickInfoUrl( QuickInfoLoader.Block quickinfo )
      {
      if( quickinfo == null )
         return null;

      String url = getBaseUrl();
      if( StringUtils.isEmpty( url ) )
         return null;

      url += "/res/raw/quickinfo_body";

      if( !StringUtils.isEmpty( quickinfo.body ) )
         url += "_" + quickinfo.body;

      url += ".asp";
      url += "?b=" + UrlCodec.encode( quickinfo.blockId );

      return url;
      }
   }
