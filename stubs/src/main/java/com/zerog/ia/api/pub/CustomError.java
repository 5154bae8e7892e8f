// Stand-in for the installer host's error-log service (com.zerog.ia.api.pub, not served).
package com.zerog.ia.api.pub;

public interface CustomError {

    void appendError(String error, int level);

    void setLogDescription(String description);

    void log();
}
