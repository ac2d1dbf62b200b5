/*
 * The E1 SDK's communication port: open with the line settings, close, write, read and a write
 * followed by a read. Negative returns are error codes.
 */
package com.altania.e1.Balanca;

public abstract class CommBase {
    public abstract int abrir(int baudrate, int dataBits, char parity, int stopBits);

    public abstract int fechar();

    public abstract int escrever(byte[] data, int length);

    public abstract int ler(byte[] response, int responseLength, boolean continuousRead);

    public abstract int directIO(byte[] data, int length, byte[] response, int responseLength, boolean continuousRead);

    public abstract void setContinuousReadTime(int continuousReadTime);
}
