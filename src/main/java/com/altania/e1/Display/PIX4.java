/*
 * Wraps one shared display implementation object behind static methods so callers never hold an
 * instance. Either setActivity or the constructor must run first, because it creates the
 * implementation object that every other method calls into. Each static method logs its entry and
 * parameters, forwards the arguments unchanged, logs the result and returns it. Return values are
 * stored in static fields shared by all methods before being returned.
 */
package com.altania.e1.Display;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class PIX4 {
    /**
     * Once setActivity has set this, any later constructor call uses it and ignores its own
     * argument.
     */
    private static Context tcontext;
    /**
     * Every constructor call replaces this shared instance, so the most recent construction wins.
     * It stays null until the first construction, and calling any static method before then throws
     * NullPointerException.
     */
    private static ImplementacaoPIX4 pix4;
    private static final String TAG = "PIX4_Biblioteca_ANDROID";

    /**
     * The new instance is thrown away; what matters is that its constructor refreshes the static
     * implementation with this activity.
     */
    public static void setActivity(Activity context) {
        tcontext = context;
        new PIX4(tcontext);
    }

    /**
     * For example, after setActivity(a), new PIX4(b) still builds the implementation with a.
     */
    public PIX4(Context Context) {
        if (tcontext != null)
            Context = tcontext;
        pix4 = new ImplementacaoPIX4(Context);
    }

    /**
     * Both fields are shared across all methods and keep only the result of the most recent call,
     * so they are overwritten on every call.
     */
    static boolean retConexao;
    static int retorno;

    public static boolean ObtemConexao() {
        Log.i(TAG, "Entrando na Função: ObtemConexao");
        retConexao = pix4.IObtemConexao();
        Log.i(TAG, "Retorno ObtemConexao: " + retConexao);
        return retConexao;
    }

    public static int AbreConexaoDisplay() {
        Log.i(TAG, "Entrando na Função: AbreConexaoDisplay");
        retorno = pix4.IAbreConexaoDisplay();
        Log.i(TAG, "Retorno AbreConexaoDisplay: " + retorno);
        return retorno;
    }


    public static int InicializaDisplay() {
        Log.i(TAG, "Entrando na Função: InicializaDisplay");
        retorno = pix4.IInicializaDisplay();
        Log.i(TAG, "Retorno InicializaDisplay: " + retorno);
        return retorno;
    }


    public static int DesconectarDisplay() {
        Log.i(TAG, "Entrando na Função: DesconectarDisplay");
        retorno = pix4.IDesconectarDisplay();
        Log.i(TAG, "Retorno DesconectarDisplay: " + retorno);
        return retorno;
    }


    public static int ObtemVersaoFirmware() {
        Log.i(TAG, "Entrando na Função: ObtemVersaoFirmware");
        retorno = pix4.IObtemVersaoFirmware();
        Log.i(TAG, "Retorno ObtemVersaoFirmware: " + retorno);
        return retorno;
    }

    /**
     * Parameters are logged before delegating, so the log keeps the arguments even if the call
     * throws.
     */
    public static int ApresentaImagemDisplay(String FileName, int PosY, int PosX, int Tipo) {
        Log.i(TAG, "Entrando na Função: ApresentaImagem");
        Log.i(TAG, "Parâmetros: Filename:" + FileName + " |PosY:" + PosY + " |PosX:" + PosX + " |Tipo:" + Tipo);
        retorno = pix4.IApresentaImagemDisplay(FileName, PosY, PosX, Tipo);
        Log.i(TAG, "Retorno ApresentaImagem: " + retorno);
        return retorno;
    }


    public static int ReinicializaDisplay() {
        Log.i(TAG, "Entrando na Função: ReinicializaDisplay");
        retorno = pix4.IReinicializaDisplay();
        Log.i(TAG, "Retorno ReinicializaDisplay: " + retorno);
        return retorno;
    }


    /**
     * This returns nothing, so the closing log line shows only that the call finished, not whether
     * it succeeded.
     */
    public static void InicializaLayoutPagamento(String SubTotal, String Desconto, String TotalPagar) {
        Log.i(TAG, "Entrando na Função: InicializaLayoutPagamento");
        Log.i(TAG, "Parâmetros: SubTotal:" + SubTotal + " |Desconto:" + Desconto + " |TotalPagar:" + TotalPagar);
        pix4.IInicializaLayoutPagamento(SubTotal, Desconto, TotalPagar);
        Log.i(TAG, "Saindo da Função: InicializaLayoutPagamento");

    }


    public static void ApresentaListaCompras(String Descricao, String Valor) {
        Log.i(TAG, "Entrando na Função: ApresentaListaCompras");
        Log.i(TAG, "Parâmetros: Descrição:" + Descricao + " |Valor:" + Valor);
        pix4.IApresentaListaCompras(Descricao, Valor);
        Log.i(TAG, "Saindo da Função: ApresentaListaCompras");

    }


    /**
     * The method type and amount are passed through unchanged.
     */
    public static int AdicionaFormaPagamento(int TipoPagamento, String Valor) {
        Log.i(TAG, "Entrando na Função: AdicionaFormaPagamento");
        Log.i(TAG, "Parâmetros: TipoPagamento:" + TipoPagamento + " |Valor:" + Valor);
        retorno = pix4.IAdicionaFormaPagamento(TipoPagamento, Valor);
        Log.i(TAG, "Retorno AdicionaFormaPagamento: " + retorno);
        return retorno;
    }


    public static int ApresentaTextoColorido(String Texto, int Id, int Tamanho, int PosY, int PosX, String Cor) {
        Log.i(TAG, "Entrando na Função: ApresentaTextoColorido");
        Log.i(TAG, "Parâmetros: Texto:" + Texto + "|Id:" + Id + " |Tamanho:" + Tamanho + " |PosY: " + PosY + " |PosX: " + PosX + " |Cor: " + Cor);
        retorno = pix4.IApresentaTextoColorido(Texto, Id, Tamanho, PosY, PosX, Cor);
        Log.i(TAG, "Retorno ApresentaTextoColorido: " + retorno);
        return retorno;
    }


    /**
     * All four arguments are passed straight through. Only the returned code shows whether loading
     * worked.
     */
    public static int CarregaImagemDisplay(String assetsFileName, String FilePath, int BMPColor, int Tipo) {
        Log.i(TAG, "Entrando na Função: CarregaImagemDisplay");
        Log.i(TAG, "Parâmetros: Filename:" + assetsFileName + " |FilePath:" + FilePath + " |Largura:" + BMPColor + " |Tipo:" + Tipo);
        retorno = pix4.ICarregaImagemDisplay(assetsFileName, FilePath, BMPColor, Tipo);
        Log.i(TAG, "Retorno CarregaImagemDisplay: " + retorno);
        return retorno;
    }

    /**
     * The QR payload text is written to the log in full before display.
     */
    public static int ApresentaQrCode(String QrCode, int Tamanho, int PosY, int PosX) {
        Log.i(TAG, "Entrando na Função: ApresentaQrCode");
        Log.i(TAG, "Parâmetros: qrCode:" + QrCode + " |Tamanho:" + Tamanho + " |PosY: " + PosY + " |PosX: " + PosX);
        retorno = pix4.IApresentaQRCode(QrCode, Tamanho, PosY, PosX);
        Log.i(TAG, "Retorno ApresentaQrCode: " + retorno);
        return retorno;
    }


}
