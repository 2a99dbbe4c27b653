package com.talbelia.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talbelia.stubs.PackStandIn;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/*
 * Runs the jobs against the stand-in of stubs/, which the tests start themselves. serverMode 0
 * reaches Aliyun OSS and 1 reaches AWS S3.
 */
class CommunicationInterfaceTest
{
    private static PackStandIn standIn = new PackStandIn();
    @TempDir
    Path folder;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn.start();
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop();
    }

    /**
     * Opens a session for the provider of serverMode and writes the input file.
     */
    private Path initWithInput(int serverMode) throws Exception {
        assertTrue(CommunicationInterface.packInitWithServerMode("game-key", "com.example.game", "Game", "1.0", serverMode));
        return Files.write(folder.resolve("game.apk"), "game package bytes".getBytes());
    }

    @Test
    void serverHostIsReadFromTheSettings() {
        assertEquals("http://127.0.0.1:18471", CommunicationInterface.getServerHost());
    }

    @Test
    void initStoresTheConfigAndARefusedInitKeepsIt() {
        assertTrue(CommunicationInterface.packInit("game-key", "com.example.game", "Game", "1.0"));
        Map<String,Object> config = CommunicationInterface.getConfigMap();
        assertEquals("com.example.game", config.get("packageName"));

        assertFalse(CommunicationInterface.packInitUnit("", "com.example.game", "Game", "1.0", 0));
        assertFalse(CommunicationInterface.packInitUnit("game-key", "com.example.game", "Game", "1.0", 2));
        assertSame(config, CommunicationInterface.getConfigMap());
    }

    @ParameterizedTest
    @ValueSource(ints = {0, 1})
    void packFileUploadsPacksPollsAndDownloads(int serverMode) throws Exception {
        Path input = initWithInput(serverMode);

        String packed = CommunicationInterface.packFile(input.toString(), CommunicationInterface.getConfigMap());

        assertEquals(folder.resolve("game.packed").toString(), packed);
        try (InputStream in = new GZIPInputStream(Files.newInputStream(Path.of(packed)))) {
            assertArrayEquals(Files.readAllBytes(input), in.readAllBytes());
        }
    }

    @Test
    void failedPackStopsThePollAndTheDownload() throws Exception {
        Path input = initWithInput(1);
        assertFalse(CommunicationInterface.ossUploadFile(folder.resolve("missing.apk").toString()));

        assertTrue(CommunicationInterface.packRequestUnit("upload/never-uploaded", input.toString(), CommunicationInterface.getConfigMap()));
        assertFalse(CommunicationInterface.queryPackStatus());
        assertFalse(CommunicationInterface.ossDownloadFile(folder.resolve("game.packed").toString()));
    }

    @Test
    void unknownTokenIsRefused() throws Exception {
        Path input = initWithInput(1);
        standIn.stop();
        standIn = new PackStandIn();
        standIn.start();

        assertFalse(CommunicationInterface.packRequestUnit("upload/never-uploaded", input.toString(), CommunicationInterface.getConfigMap()));
        assertFalse(CommunicationInterface.queryPackStatus());
    }
}
