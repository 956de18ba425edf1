/*
 * Stand-in for a device: an employee's Mifare Classic 1K card, held in memory. It sits behind
 * Android's hidden INfcTag, which the tag technologies call, checks key A on authenticate and
 * answers block reads of the authenticated sector.
 */
package stubs;

import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class MifareCard implements InvocationHandler {
    public static final byte[] KEY_A = new byte[6];

    // 16 sectors of 4 blocks of 16 bytes; the last block of a sector starts with its key A.
    private final byte[] mMemory = new byte[1024];
    private int mSector = -1;

    // Puts iId in the first block of sector 10, every sector under key iKeyA.
    public MifareCard(byte[] iKeyA, String iId) {
        for (int s = 0; s < 16; s++)
            System.arraycopy(iKeyA, 0, mMemory, s * 64 + 48, 6);
        byte[] id = iId.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(id, 0, mMemory, 10 * 64, Math.min(16, id.length));
    }

    // The intent that NFC foreground dispatch delivers when this card is tapped.
    public Intent tap() {
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0x08);
        nfcA.putByteArray("atqa", new byte[]{4, 0});
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class}, this);
        Tag tag = new Tag(new byte[]{1, 2, 3, 4}, new int[]{1, 8}, new Bundle[]{nfcA, new Bundle()}, 1, 0L, service);
        // Robolectric's connect() does not record the connection on the tag.
        tag.setConnectedTechnology(8);
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    @Override
    public Object invoke(Object iProxy, Method iMethod, Object[] iArgs) {
        if (iMethod.getName().equals("transceive"))
            return transceive((byte[]) iArgs[1]);
        return iMethod.getReturnType() == boolean.class ? Boolean.TRUE : null;
    }

    private TransceiveResult transceive(byte[] iCommand) {
        int block = iCommand[1] & 0xFF;
        int sector = block / 4;
        if (iCommand[0] == 0x60) {
            byte[] key = Arrays.copyOfRange(mMemory, sector * 64 + 48, sector * 64 + 54);
            mSector = Arrays.equals(key, Arrays.copyOfRange(iCommand, 6, 12)) ? sector : -1;
            if (mSector == sector)
                return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, new byte[0]);
        } else if (iCommand[0] == 0x30 && sector == mSector) {
            return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, Arrays.copyOfRange(mMemory, block * 16, block * 16 + 16));
        }
        return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
    }
}
