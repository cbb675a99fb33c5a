/*
 * Reads bundled resources as data streams and keeps byte arrays as records in named MIDP record
 * stores. Each record method opens the store without creating it, so createRecordStore must have
 * run first, and closes it again in a finally block. Every failure is swallowed, so readRecord's
 * null is the only sign of one. intToBytes and bytesToInt carry an int through a four-byte record.
 */
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

/**
 * Static helpers over the jar's resources and MIDP record stores. Each record call opens and
 * closes its store; record ids start at 1.
 */
public final class Storage
{
   public static final DataInputStream openResource(String name)
   {
      return new DataInputStream(Storage.class.getResourceAsStream(name));
   }

   public static final boolean recordStoreExists(String name)
   {
      String[] names = RecordStore.listRecordStores();
      // listRecordStores returns null while the MIDlet has no stores at all; the loop guard turns
      // that into false.
      for (int i = 0; names != null && i < names.length; i++)
      {
         if (names[i].equals(name))
         {
            return true;
         }
      }
      return false;
   }

   public static final void createRecordStore(String name)
   {
      try
      {
         // Passing true creates the store when absent; it is closed at once, empty, so the first
         // addRecord gets id 1.
         RecordStore.openRecordStore(name, true).closeRecordStore();
      }
      catch (Exception e)
      {
      }
   }

   public static final void addRecord(String name, byte[] data)
   {
      try
      {
         // Opening with false fails on a missing store, and the exception is dropped with nothing
         // written.
         RecordStore store = RecordStore.openRecordStore(name, false);
         try
         {
            store.addRecord(data, 0, data.length);
         }
         finally
         {
            store.closeRecordStore();
         }
      }
      catch (Exception e)
      {
      }
   }

   /** Returns the record, or null when it cannot be read. */
   public static final byte[] readRecord(String name, int id)
   {
      try
      {
         RecordStore store = RecordStore.openRecordStore(name, false);
         try
         {
            return store.getRecord(id);
         }
         finally
         {
            store.closeRecordStore();
         }
      }
      catch (Exception e)
      {
         return null;
      }
   }

   public static final void setRecord(String name, int id, byte[] data)
   {
      try
      {
         RecordStore store = RecordStore.openRecordStore(name, false);
         try
         {
            // setRecord only replaces a record whose id already exists; it never adds one.
            store.setRecord(id, data, 0, data.length);
         }
         finally
         {
            store.closeRecordStore();
         }
      }
      catch (Exception e)
      {
      }
   }

   /** Most significant byte first; bytesToInt takes the four bytes back in the same order. */
   public static final byte[] intToBytes(int value)
   {
      return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
   }

   public static final int bytesToInt(byte b0, byte b1, byte b2, byte b3)
   {
      // b0 needs no mask, since shifting by 24 pushes its sign bits out. For example,
      // intToBytes(-2) gives FF FF FF FE, and here 0xFF000000 OR 0xFFFFFE is -2 again.
      return (b0 << 24) | ((b1 & 0xFF) << 16) | ((b2 & 0xFF) << 8) | (b3 & 0xFF);
   }
}
