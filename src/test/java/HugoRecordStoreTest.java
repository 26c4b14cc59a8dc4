/*
 * Checks that RecordStore2.load brings back what commit stored: lang is committed as 3, changed to
 * 0 without a commit, and reloading must succeed and give 3.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.app.Headless;

public class HugoRecordStoreTest {
	@Test
	public void valueSurvivesCloseAndReopen() throws Exception {
		// the emulator supplies the record store (MicroEmulator's RMS)
		Headless.main(new String[] { "Main" });
		RecordStore2.load();
		RecordStore2.putInt("lang", 3);
		RecordStore2.commit();
		RecordStore2.putInt("lang", 0);
		assertTrue(RecordStore2.load());
		assertEquals(3, RecordStore2.getInt("lang"));
	}
}
