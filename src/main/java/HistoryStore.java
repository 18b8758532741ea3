/*
 * Wraps an RMS record store that holds one UTF string per record. The constructor opens or creates
 * the store; if that fails, the store stays null and every method returns its empty result (0,
 * null or false). Callers pass RMS record IDs, which start at 1, and after a successful close the
 * methods again return empty results.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

final class HistoryStore 
{
	private static String storeName ="RussianHistory";

	private RecordStore store =null;

	public HistoryStore () {

		try {
			store =RecordStore.openRecordStore (storeName, true);
			return;
		}
		catch (RecordStoreFullException ex) { }
		catch (RecordStoreNotOpenException ex) { }
		catch (RecordStoreException ex) { }
		store =null;
	}

	public final int size () 
	{
		if (store !=null) {
			try {
				return store.getNumRecords ();
			} catch (RecordStoreNotOpenException ex) {
			} catch (RecordStoreException ex) {
			}
		}
		return 0;
	}

	public final String readRecord (int index) 
	{
		if (store !=null) {
			try {
				// Any failure, such as a missing ID or bytes that readUTF cannot decode, yields
				// null.
				ByteArrayInputStream bais =new ByteArrayInputStream (store.getRecord (index), 0, store.getRecordSize (index));

				DataInputStream dis =new DataInputStream (bais);

				return dis.readUTF ();
			} catch (IOException ex) {
			} catch (RecordStoreException ex) {
			}
		}
		return null;
	}

	public final boolean writeRecord (int index, String event) 
	{
		if (store !=null) {

			ByteArrayOutputStream baos =new ByteArrayOutputStream ();
			DataOutputStream dos =new DataOutputStream (baos);

			try {
				dos.writeUTF (event);

				// writeUTF puts a two-byte length before the text bytes, which is the layout
				// readRecord expects.
				store.setRecord (index, baos.toByteArray (), 0, baos.toByteArray ().length);
			}
			catch (IOException ex) { return false; }
			catch (InvalidRecordIDException ex) {
				// No record has this ID, so the string is appended instead; RMS gives it the next
				// free ID, which may differ from index.
				try {
					store.addRecord (baos.toByteArray (), 0, baos.toByteArray ().length);
				}
				catch (RecordStoreException ex2) {
					return false;
				}
			}
			catch (RecordStoreException ex) {
				return false;
			}
			return true;
		}
		return false;
	}

	public final boolean close () 
	{
		if (store !=null) {
			try {
				store.closeRecordStore ();
				store =null;
				return true;
			}
			catch (RecordStoreException ex) {
			}
		}
		return false;
	}
}
