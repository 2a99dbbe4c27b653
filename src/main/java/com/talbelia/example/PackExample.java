/*
 * The library's example: opens a packing session, prints the game's config, packs the file
 * given on the command line and prints the packed file's path.
 * Arguments: serverMode (0 Aliyun OSS, 1 AWS S3) and the input file.
 */
package com.talbelia.example;

import com.talbelia.network.CommunicationInterface;
import com.talbelia.util.Logger;

public class PackExample
{
    public static void main(String[] args) {
        if (!CommunicationInterface.packInitWithServerMode("example-game-key", "com.example.game",
                "Example Game", "1.0", Integer.parseInt(args[0]))) {
            System.exit(1);
        }
        Logger.LogInfo("config: " + CommunicationInterface.getConfigMap());
        String packedFilePath = CommunicationInterface.packFile(args[1], CommunicationInterface.getConfigMap());
        Logger.LogInfo("packed file: " + packedFilePath);
        if (packedFilePath == null) {
            System.exit(1);
        }
    }
}
