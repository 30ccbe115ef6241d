/*
 * Covers three helpers used when saving images. ImageSaver.parent steps one folder up in a file
 * URL without leaving the volume root. Util.saveCandidates orders the addresses to try when
 * downloading, and Util.imageExt picks a file extension from the content type or the address.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ImageSaverTest {

    @Test
    public void parentStaysInsideTheVolume() {
        // The last folder segment is dropped and the trailing slash is kept.
        assertEquals("file:///c/Photos/", ImageSaver.parent("file:///c/Photos/2026/"));
        assertEquals("file:///c/", ImageSaver.parent("file:///c/Photos/"));
        // At a volume root there is no parent inside the volume, so the result is empty; the same
        // holds for a path without the file scheme.
        assertEquals("", ImageSaver.parent("file:///c/"));
        assertEquals("", ImageSaver.parent("c/"));
    }

    @Test
    public void candidatesTryTheFullImageFirst() {
        String proxied = Util.PROXY + "http://i.redd.it/a.png";
        // The proxied address without its size argument comes first, for the full image, and the
        // sized thumbnail address is kept as the fallback.
        assertArrayEquals(new String[] {proxied, proxied + "&size=100"}, Util.saveCandidates(proxied + "&size=100"));
        assertArrayEquals(new String[] {proxied}, Util.saveCandidates(proxied));
        // A direct address is tried as it is first, then through the proxy.
        assertArrayEquals(new String[] {"http://i.redd.it/a.png", proxied}, Util.saveCandidates("http://i.redd.it/a.png"));
        // A protocol-relative address gets only the proxied form.
        assertArrayEquals(new String[] {Util.PROXY + "//i.redd.it/a.png"}, Util.saveCandidates("//i.redd.it/a.png"));
    }

    @Test
    public void extensionFromTypeThenAddress() {
        // The content type wins over the address, and its case is ignored.
        assertEquals(".png", Util.imageExt("image/PNG", "x.jpg"));
        // Without a type, the extension comes from the path, with the query ignored.
        assertEquals(".gif", Util.imageExt(null, "http://h/x.gif?s=1"));
        // A type that is not an image is passed over in favour of the address.
        assertEquals(".webp", Util.imageExt("application/octet-stream", "a.webp"));
        // When neither the type nor the address gives an extension, ".jpg" is used.
        assertEquals(".jpg", Util.imageExt(null, "http://h/image"));
    }
}
