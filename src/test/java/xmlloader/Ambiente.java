/*
 * Builds the setting for one full run: an IMAP server in this process with one user, a fresh set
 * of temporary folders, and a Base64 parameter file that executa hands to MainCriptoParam.main. A
 * test calls the constructor, optionally sefaz, then envia and executa, and finally checks the
 * folders, log() and lida(). The mail server, the simulator process and its port live in static
 * fields, so they start once per JVM and every test shares them.
 */
package xmlloader;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/* Ambiente de um teste: GreenMail em processo, pastas novas, arquivo de parametros e, quando pedido, o
   simulador da SEFAZ (stubs/SefazSimulador.java) com os certificados de stubs/certificados.sh */
class Ambiente
{
    /**
     * Password of the generated key stores; tests also pass it as the certificate password or
     * token PIN that should succeed.
     */
    static final String SENHA = "xmlloader";
    static final File CERTIFICADOS = new File("stubs/gerados");
    static final GreenMail CORREIO = new GreenMail(ServerSetupTest.IMAP.dynamicPort());
    static final GreenMailUser USUARIO;
    /**
     * Stays zero until the first sefaz call, then holds the simulator's port so later tests reuse
     * the same process.
     */
    static int PortaSimulador = 0;

    static {
        // Runs once, when the class loads. Envia passes no trust managers, so the JVM's default
        // trust store must already point at this file before the first HTTPS connection, or the
        // simulator's key is refused.
        CORREIO.start();
        USUARIO = CORREIO.setUser("fiscal@localhost", "fiscal", "senha");
        // dynamicPort picks a free port, so the real port is only known here and is published
        // through this property.
        System.setProperty("mail.imap.port", String.valueOf(CORREIO.getImap().getPort()));
        System.setProperty("javax.net.ssl.trustStore", new File(CERTIFICADOS, "confianca-programa.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", SENHA);
    }

    final File Salva, Erro, Conf, Param;

    Ambiente(String cSenhaImap, String cSenhaCertif, String cTipoCertif) throws Exception
    {
        // The server is static and shared, so the inboxes are emptied to keep one test's messages
        // out of the next.
        CORREIO.purgeEmailFromAllMailboxes();
        File Pasta = Files.createTempDirectory("xmlloader").toFile();
        Salva = new File(Pasta, "salva");
        Erro = new File(Pasta, "erro");
        Conf = new File(Pasta, "conf");
        Param = new File(Pasta, "param.xml");
        Salva.mkdir();
        Erro.mkdir();
        Conf.mkdir();
        // Twelve values become param_1 to param_12: the eighth is the IMAP password, the ninth the
        // A1 file, the eleventh the certificate password or PIN, and the twelfth the certificate
        // type ("1" in the A1 tests, "2" in the token test).
        String[] Valores = {"1", "1", Salva.getPath(), Erro.getPath(), Conf.getPath(), "localhost", "fiscal", cSenhaImap,
            new File(CERTIFICADOS, "empresa.p12").getPath(), "", cSenhaCertif, cTipoCertif};
        StringBuilder Xml = new StringBuilder("<ttDadosXMLLoader>");
        for (int i = 0; i < Valores.length; i++) {
            // Each value is encoded as UTF-8 bytes and then as Base64, so "1" becomes "MQ==".
            Xml.append("<param_" + (i + 1) + ">" + Base64.getEncoder().encodeToString(Valores[i].getBytes(StandardCharsets.UTF_8)) + "</param_" + (i + 1) + ">");
        }
        Files.writeString(Param.toPath(), Xml + "</ttDadosXMLLoader>");
    }

    /* Sobe o simulador uma vez e aponta os enderecos da configuracao para ele; linhas: <chave ou cUF> <cStat> <xMotivo> */
    void sefaz(String... cLinhas) throws Exception
    {
        if (PortaSimulador == 0) {
            // Binding port 0 and closing the socket finds a free port for the simulator; the port
            // is only probed, not held.
            try (ServerSocket s = new ServerSocket(0)) {
                PortaSimulador = s.getLocalPort();
            }
            // Starts the simulator in source-file mode with the same Java installation; inheritIO
            // sends its output to the test console.
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/SefazSimulador.java",
                String.valueOf(PortaSimulador), CERTIFICADOS.getPath(), SENHA, "target/sefaz.txt").inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            // Tries to connect every 100 ms, at most 600 times (about 60 s); if the port never
            // opens, the loop just ends and later requests fail.
            for (int i = 0; i < 600 && !aberta(PortaSimulador); i++) Thread.sleep(100);
        }
        // The simulator rereads this file on every request, so each test's lines take effect
        // without a restart.
        Files.write(new File("target/sefaz.txt").toPath(), List.of(cLinhas));
        Files.writeString(new File(Conf, "WebServicesSefaz.properties").toPath(),
            Files.readString(new File("config/WebServicesSefaz.properties").toPath()).replaceAll("https://[^/]+", "https://localhost:" + PortaSimulador));
    }

    static boolean aberta(int nPorta)
    {
        try (Socket s = new Socket("localhost", nPorta)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /* Entrega uma mensagem com as partes dadas em pares nome/conteudo (nome nulo = parte sem nome de arquivo);
       um texto so = mensagem simples, sem partes */
    void envia(String cAssunto, String... Partes) throws Exception
    {
        MimeMessage Msg = new MimeMessage(Session.getInstance(new Properties()));
        Msg.setFrom("erp@localhost");
        Msg.setRecipients(MimeMessage.RecipientType.TO, "fiscal@localhost");
        Msg.setSubject(cAssunto);
        // A single text after the subject makes a plain message with no parts.
        if (Partes.length == 1) {
            Msg.setText(Partes[0], "UTF-8");
        } else {
            MimeMultipart Corpo = new MimeMultipart();
            for (int i = 0; i < Partes.length; i += 2) {
                MimeBodyPart Parte = new MimeBodyPart();
                Parte.setText(Partes[i + 1], "UTF-8");
                // A null name leaves the part without a file name, like a body or footer.
                if (Partes[i] != null) Parte.setFileName(Partes[i]);
                Corpo.addBodyPart(Parte);
            }
            Msg.setContent(Corpo);
        }
        // saveChanges fills in the MIME headers before the message is put into the user's inbox.
        Msg.saveChanges();
        USUARIO.deliver(Msg);
    }

    void executa() throws Exception
    {
        // Runs the program in this JVM, so its static state carries over between tests.
        MainCriptoParam.main(new String[] {Param.getPath()});
    }

    String log() throws Exception
    {
        return Files.readString(new File(Conf, PrintLog.ARQUIVO_LOG).toPath());
    }

    boolean lida(String cAssunto) throws Exception
    {
        // Returns the seen flag of the first inbox message with this subject, which shows whether
        // the run marked it read.
        for (StoredMessage m : CORREIO.getManagers().getImapHostManager().getInbox(USUARIO).getMessages()) {
            if (cAssunto.equals(m.getMimeMessage().getSubject())) return m.isSet(Flags.Flag.SEEN);
        }
        // A missing subject fails the test rather than returning false.
        throw new AssertionError("sem mensagem " + cAssunto);
    }

    static String nfe(String cChave)
    {
        // A minimal document with series 1 and the given key inside the protocol element.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\">"
            + "<NFe><infNFe><ide><serie>1</serie></ide></infNFe></NFe><protNFe><infProt><chNFe>" + cChave + "</chNFe></infProt></protNFe></nfeProc>";
    }

    static String cte(String cChave)
    {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><cteProc xmlns=\"http://www.portalfiscal.inf.br/cte\" versao=\"3.00\">"
            + "<CTe><infCte><ide><serie>1</serie></ide></infCte></CTe><protCTe><infProt><chCTe>" + cChave + "</chCTe></infProt></protCTe></cteProc>";
    }
}
