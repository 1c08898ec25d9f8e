import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Packs data/map0.txt..map4.txt into src/main/resources/data.png and data/messages.txt into
 * src/main/resources/message.png, in the layout IslandWorld.loadMapData and loadMessages read.
 * Run from the project root: java data/Pack.java
 *
 * A map file's first line is the ground character laid under every object; each following line
 * is one row, one character a tile. A message file line is one message id (line 1 is id 0); '|'
 * splits a message into the strings shown one after another.
 */
public class Pack {

    static final String GROUND = "~#.,:\"*_=-^;";
    static final int[] GROUND_TYPE = {0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    // object index of each object character: 2 papaya .. 15 wood
    static final String OBJECTS = "PNCMSHOUEKVTXW";
    static final int[] OBJECT_INDEX = {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

    public static void main(String[] args) throws IOException {
        List<byte[]> maps = new ArrayList<byte[]>();
        for (int m = 0; m < 5; m++) {
            List<String> lines = Files.readAllLines(Paths.get("data/map" + m + ".txt"), StandardCharsets.UTF_8);
            int ground = GROUND_TYPE[GROUND.indexOf(lines.get(0).charAt(0))];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(lines.size() - 1);
            for (String row : lines.subList(1, lines.size())) {
                out.writeShort(row.length());
                for (char c : row.toCharArray()) {
                    int object = OBJECTS.indexOf(c);
                    if (object >= 0) {
                        out.writeInt(ground + (OBJECT_INDEX[object] + 1) * 256);
                    } else if (GROUND.indexOf(c) >= 0) {
                        out.writeInt(GROUND_TYPE[GROUND.indexOf(c)]);
                    } else {
                        throw new IOException("map" + m + ": unknown tile '" + c + "'");
                    }
                }
            }
            maps.add(bytes.toByteArray());
        }
        write("src/main/resources/data.png", maps);

        List<byte[]> messages = new ArrayList<byte[]>();
        for (String line : Files.readAllLines(Paths.get("data/messages.txt"), StandardCharsets.UTF_8)) {
            String[] strings = line.split("\\|");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(strings.length);
            for (String s : strings) {
                out.writeUTF(s);
            }
            messages.add(bytes.toByteArray());
        }
        write("src/main/resources/message.png", messages);
    }

    /**
     * One int per record first: the record's offset counted from just after that int.
     */
    static void write(String path, List<byte[]> records) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(path));
        int start = records.size() * 4;
        for (int i = 0; i < records.size(); i++) {
            out.writeInt(start - (i + 1) * 4);
            start += records.get(i).length;
        }
        for (byte[] record : records) {
            out.write(record);
        }
        out.close();
    }
}
