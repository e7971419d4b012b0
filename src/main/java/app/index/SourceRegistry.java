/*
 * Keeps a static list of every constructed registry and resolves a location by asking each one in
 * turn. The first subclass that claims the location supplies the Source. IndexEntry turns
 * "uuid;name" text lines into named ids, and a Source opens DataChannels by those ids.
 */
package app.index;

import app.core.hydrate.DataChannel;

import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.UUID;

public abstract class SourceRegistry
{
   private static ArrayList<SourceRegistry>   registries;
 
   static
   {
      registries = new ArrayList();
   }

   /**
    * Registration happens here, before a subclass constructor body runs, and instances are never
    * removed from the list.
    */
   protected SourceRegistry()
   {
      registries.add( this );
   }

   /**
    * Registries are asked in construction order and the first non-null lookup wins; null means no
    * registry matched.
    */
   public static Source find( String location )
   {
      for( SourceRegistry sr : registries )
      {
         Source s = sr.lookup( location );

         if( s != null )
            return s;
      }

      return null;
   }

   protected abstract Source lookup( String location );

   public static class IndexEntry
   {
      public final String   name;
      public final UUID     id;

      public IndexEntry( String name, UUID id )
      {
         this.name = name;
         this.id = id;
      }

      /**
       * A null reader gives an empty array. Lines without exactly two fields, or with an
       * unparsable UUID, are skipped. A read error ends reading but keeps the entries parsed so
       * far.
       */
      public static IndexEntry[] readEntries( LineNumberReader in )
      {
         if( in == null )
            return new IndexEntry[0];

         ArrayList<IndexEntry> list  = new ArrayList();

         try
         {
            String line = in.readLine();

            while( line != null )
            {
               if( line != "" )
               {
                  String[] parts = line.split( ";" );

                  if( parts.length == 2 && parts[1] != "" )
                    try{
                    UUID id = UUID.fromString( parts[0] );
                    list.add( new IndexEntry( parts[1], id ) );
                    } catch( Exception exc ) {}
               }

               line = in.readLine();
            }
         }
         catch( Exception exc )
         {
         }

         return list.toArray( new IndexEntry[ list.size() ] );
      }

      @Override
      public String toString()
      {
         return name+" ["+id+"]";
      }
   }

   public static interface Source
   {
      public DataChannel openSource( UUID id );
      public DataChannel openSourceAt( UUID id, String drawableName );
      public String getLocation();
      public IndexEntry[] listEntries() throws IOException;
   }

   public abstract class AbstractSource<C extends SourceRegistry>
    implements Source
   {
      protected AbstractSource()
      {
      }
   }
}
