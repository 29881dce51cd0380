/*
 * Writes an AudioItem into a Parcel and reads it back through CREATOR. The copy must be the same
 * track and keep title, description and artist.
 */
package com.cymelin.moksaib;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A track handed on in a Bundle or Intent (saved state, ringtone service). */
@RunWith(RobolectricTestRunner.class)
public class AudioItemTest {

    @Test
    public void survivesAParcel() {
        AudioItem item = new AudioItem("http://media.example.com/song.mp3", "Song", "A song", AudioItem.TrackType.FILE);
        item.artist = "Band";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The read must start where the write began, so the position is rewound to 0 before
        // createFromParcel.
        parcel.setDataPosition(0);

        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertTrue(AudioItem.areSameTrack(item, copy));
        assertEquals("Song", copy.title);
        assertEquals("A song", copy.description);
        assertEquals("Band", copy.artist);
    }
}
