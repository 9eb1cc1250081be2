/*
 * Serializes lists of StreamWritable items as an int count followed by each item's own bytes. They
 * are read back through a caller's ItemReader, which must consume exactly the bytes writeTo
 * produced. writeNullable writes a boolean presence flag before the item.
 */
package valnonix.apps.libcommon.serial;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StreamUtils {
    public static <Type extends StreamWritable>
        ArrayList<Type> readList(DataInputStream dataIn, ItemReader<Type> itemReader)
    throws IOException {
        // A negative count makes the ArrayList constructor throw IllegalArgumentException; a count
        // of 0 yields an empty list.
        int size = dataIn.readInt();
        ArrayList<Type> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            list.add(itemReader.read(dataIn));
        }
        return list;
    }

    public static void writeList(DataOutputStream dataOut, List<? extends StreamWritable> list)
    throws IOException {
        dataOut.writeInt(list.size());
        for (StreamWritable item : list) {
            item.writeTo(dataOut);
        }
    }

    public interface ItemReader<Type extends StreamWritable> {
        Type read(DataInputStream dataIn) throws IOException;
    }

    public static void writeNullable(DataOutputStream dataOut, StreamWritable item)
    throws IOException {
        if (item != null) {
            dataOut.writeBoolean(true);
            item.writeTo(dataOut);
        } else {
            dataOut.writeBoolean(false);
        }
    }
}
