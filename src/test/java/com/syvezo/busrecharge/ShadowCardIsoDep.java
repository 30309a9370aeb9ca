/*
 * Routes every IsoDep APDU the app sends to a BusCard object, and delivers a tag to the foreground
 * screen through the shadow NFC adapter. tap() must run first, because it sets the static card
 * that transceive() reads. tearOnWrite makes one kind of command fail as if the card had left the
 * field.
 */
package com.syvezo.busrecharge;

import static org.robolectric.Shadows.shadowOf;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import stubdevice.BusCard;

/**
 * The phone's NFC reader under Robolectric: the stand-in bus card held to it answers every IsoDep APDU, and tap()
 * hands it to the screen in front as the NFC service does (reader-mode callback).
 */
@Implements(IsoDep.class)
public class ShadowCardIsoDep extends ShadowIsoDep {

	/**
	 * Shared by every IsoDep instance in the test. tap() sets it, transceive() reads it, and it
	 * stays null until the first tap.
	 */
	static BusCard card;
	/** the card leaves the field when the terminal writes it */
	static boolean tearOnWrite;

	@Implementation
	protected byte[] transceive(byte[] apdu) throws IOException {
		// Index 1 is the instruction byte of an ISO 7816 command APDU. Only commands whose byte is
		// 0xDA are torn, so other commands still reach the card.
		if (tearOnWrite && apdu[1] == (byte) 0xDA) {
			throw new TagLostException();
		}
		return card.transceive(apdu);
	}

	static void tap(BusCard held) {
		card = held;
		Tag tag = Tag.createMockTag(new byte[] { 1, 2, 3, 4 }, new int[] { TagTechnology.ISO_DEP },
				new Bundle[] { new Bundle() }, 0);
		shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).dispatchTagDiscovered(tag);
		// Idling the main looper runs whatever the dispatch posted there, so the screen has
		// handled the tag by the time tap() returns.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
