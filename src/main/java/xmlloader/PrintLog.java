package xmlloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PrintLog
{
    /* Arquivo de LOG gravado na pasta de configuracao */
    static final String ARQUIVO_LOG = "XMLLoader.log";

    /* Enquanto o LOG nao foi iniciado (ou depois de finalizado), as linhas vao para o console */
    static PrintWriter ArquivoLog = null;

    /* Abre o LOG da pasta de configuracao, acrescentando ao que ja existe */
    public void IniciaLOG(String cPastaConf) throws IOException
    {
        // The file is opened in append mode with autoflush, so each line reaches the file at once
        // and runs add to the same log.
        ArquivoLog = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(cPastaConf, ARQUIVO_LOG), true), "UTF-8"), true);
        GeraLog("Início do processamento");
    }

    /* Grava uma linha com data e hora */
    public static void GeraLog(String cMensagem)
    {
        String cLinha = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()) + " - " + cMensagem;

        if(ArquivoLog == null){
            System.out.println(cLinha);
        }else{
            ArquivoLog.println(cLinha);
        }
    }

    /* Grava a linha de encerramento e fecha o LOG */
    public void FinalizaLOG(String cMensagem)
    {
        // With an empty message, trim drops the trailing space, so the line ends in "Fim do
        // processamento".
        GeraLog(("Fim do processamento " + cMensagem).trim());
        // Calling this without IniciaLOG throws NullPointerException.
        ArquivoLog.close();
        ArquivoLog = null;
    }
}
