/*
 * STAND-IN for the PIX 4 customer display and its driver, a device that isn't here and whose
 * protocol isn't known. It keeps what the display's screen would show (coloured texts by Id, QR
 * codes, images, the payment layout with its shopping list and payment methods), answers every
 * call from that state and logs the screen after each change. 0 is success; the negative codes
 * are NAO_CONECTADO, SEM_TEXTO, COR_INVALIDA and SEM_IMAGEM.
 */
package com.altania.e1.Display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImplementacaoPIX4 {
    private static final String TAG = "PIX4_Simulado";
    private static final int VERSAO_FIRMWARE = 100;
    private static final int OK = 0;
    private static final int NAO_CONECTADO = -1;
    private static final int SEM_TEXTO = -2;
    private static final int COR_INVALIDA = -3;
    private static final int SEM_IMAGEM = -4;

    private final Context context;
    private boolean conectado;
    /** Images loaded into the display, by file name. */
    private final Map<String, Bitmap> imagens = new HashMap<>();
    private final Map<Integer, String> textos = new TreeMap<>();
    private final List<String> qrCodes = new ArrayList<>();
    private final List<String> imagensNaTela = new ArrayList<>();
    private String layoutPagamento;
    private final List<String> listaCompras = new ArrayList<>();
    private final List<String> formasPagamento = new ArrayList<>();

    public ImplementacaoPIX4(Context context) {
        this.context = context;
    }

    public boolean IObtemConexao() {
        return conectado;
    }

    public int IAbreConexaoDisplay() {
        conectado = true;
        return OK;
    }

    public int IDesconectarDisplay() {
        if (!conectado) {
            return NAO_CONECTADO;
        }
        conectado = false;
        return OK;
    }

    public int IInicializaDisplay() {
        if (!conectado) {
            return NAO_CONECTADO;
        }
        limpaTela();
        return OK;
    }

    public int IReinicializaDisplay() {
        return IInicializaDisplay();
    }

    public int IObtemVersaoFirmware() {
        return conectado ? VERSAO_FIRMWARE : NAO_CONECTADO;
    }

    public void IInicializaLayoutPagamento(String SubTotal, String Desconto, String TotalPagar) {
        if (!conectado) {
            return;
        }
        layoutPagamento = "subtotal " + SubTotal + ", desconto " + Desconto + ", total " + TotalPagar;
        listaCompras.clear();
        formasPagamento.clear();
        mostraTela();
    }

    public void IApresentaListaCompras(String Descricao, String Valor) {
        if (!conectado) {
            return;
        }
        listaCompras.add(Descricao + " " + Valor);
        mostraTela();
    }

    public int IAdicionaFormaPagamento(int TipoPagamento, String Valor) {
        if (!conectado) {
            return NAO_CONECTADO;
        }
        formasPagamento.add("tipo " + TipoPagamento + " " + Valor);
        mostraTela();
        return OK;
    }

    public int IApresentaTextoColorido(String Texto, int Id, int Tamanho, int PosY, int PosX, String Cor) {
        if (!conectado) {
            return NAO_CONECTADO;
        }
        if (Texto == null || Texto.isEmpty()) {
            return SEM_TEXTO;
        }
        int cor;
        try {
            cor = Color.parseColor(Cor);
        } catch (IllegalArgumentException | NullPointerException e) {
            return COR_INVALIDA;
        }
        textos.put(Id, String.format("'%s' tamanho %d em (%d,%d) cor #%08X", Texto, Tamanho, PosY, PosX, cor));
        mostraTela();
        return OK;
    }

    public int IApresentaQRCode(String QrCode, int Tamanho, int PosY, int PosX) {
        if (!conectado) {
            return NAO_CONECTADO;
        }
        if (QrCode == null || QrCode.isEmpty()) {
            return SEM_TEXTO;
        }
        qrCodes.add("'" + QrCode + "' tamanho " + Tamanho + " em (" + PosY + "," + PosX + ")");
        mostraTela();
        return OK;
    }

    public int ICarregaImagemDisplay(String assetsFileName, String FilePath, int BMPColor, int Tipo) {
        if (!conectado) {
            return NAO_CONECTADO;
        }
        Bitmap imagem;
        String nome;
        if (assetsFileName != null && !assetsFileName.isEmpty()) {
            nome = assetsFileName;
            try (InputStream in = context.getAssets().open(assetsFileName)) {
                imagem = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                imagem = null;
            }
        } else {
            nome = FilePath == null ? "" : new File(FilePath).getName();
            imagem = FilePath == null ? null : BitmapFactory.decodeFile(FilePath);
        }
        if (imagem == null) {
            return SEM_IMAGEM;
        }
        imagens.put(nome, imagem);
        Log.i(TAG, "Imagem carregada: " + nome + " " + imagem.getWidth() + "x" + imagem.getHeight());
        return OK;
    }

    public int IApresentaImagemDisplay(String FileName, int PosY, int PosX, int Tipo) {
        if (!conectado) {
            return NAO_CONECTADO;
        }
        Bitmap imagem = imagens.get(FileName);
        if (imagem == null) {
            return SEM_IMAGEM;
        }
        imagensNaTela.add(FileName + " " + imagem.getWidth() + "x" + imagem.getHeight()
                + " em (" + PosY + "," + PosX + ")");
        mostraTela();
        return OK;
    }

    private void limpaTela() {
        textos.clear();
        qrCodes.clear();
        imagensNaTela.clear();
        layoutPagamento = null;
        listaCompras.clear();
        formasPagamento.clear();
        mostraTela();
    }

    private void mostraTela() {
        Log.i(TAG, "Tela: textos=" + textos.values() + " qrcodes=" + qrCodes + " imagens=" + imagensNaTela
                + " pagamento=" + (layoutPagamento == null ? "-" : "[" + layoutPagamento
                + ", itens " + listaCompras + ", formas " + formasPagamento + "]"));
    }
}
