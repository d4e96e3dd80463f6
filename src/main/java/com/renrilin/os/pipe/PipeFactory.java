/*
 * Chooses and prepares a pipe for the operating system reported by SystemProperties. Windows gets
 * a WindowsPipe, while Macintosh and Linux get a PosixPipe rooted in the data directory. Each pipe
 * is initialised before it is returned.
 */
package com.renrilin.os.pipe;

import com.renrilin.io.FileUtilityService;
import com.renrilin.jna.PlatformException;
import com.renrilin.jna.PlatformFactory;
import com.renrilin.os.win.pipe.WindowsPipe;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.IOException;

public class PipeFactory {

	public IPipe CreatePipe(File dataPath, String userName, String path) throws IOException {
		try {
			switch (SystemProperties.getOs()) {
                case Windows:
					IPipe pipe = new WindowsPipe(userName, path);
                    pipe.init();
                    return pipe;
                case Macintosh:
                case Linux:
                    IPipe posixPipe = new PosixPipe(dataPath, userName, path, PlatformFactory.getPlatform(), new FileUtilityService());
                    posixPipe.init();
                    return posixPipe;
            }
            // Reached only for an OS value outside the three cases, so the caller gets null rather
            // than an exception.
            return null;
		} catch (PlatformException e) {
			// PlatformException is wrapped so callers only have to handle IOException.
			throw new IOException(e);
		}
	}

}
