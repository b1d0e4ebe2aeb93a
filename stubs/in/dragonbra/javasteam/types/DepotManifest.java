// A stand-in for JavaSteam's DepotManifest: the files of one depot manifest.
package in.dragonbra.javasteam.types;

import java.util.List;

public class DepotManifest {
    private final List<FileData> files;

    public DepotManifest(List<FileData> files) { this.files = files; }

    public List<FileData> getFiles() { return files; }
}
