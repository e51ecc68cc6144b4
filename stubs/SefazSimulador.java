/*
 * Stand-in for SEFAZ's web services, for runs and tests on this machine only (SEFAZ cannot be reached here).
 * HTTPS on localhost with its own key; it requires a client certificate and accepts only those in its
 * trust store (the run's A1 certificate). It answers the four queries that the program sends by their
 * root element, in a SOAP 1.2 envelope with cStat and xMotivo:
 *   consStatServ / consStatServCte  -> retConsStatServ / retConsStatServCte: the state of the cUF asked
 *   consSitNFe / consSitCTe         -> retConsSitNFe / retConsSitCTe: the situation of the key asked
 * Its data file is read on every request; one line per key or UF code: <chave ou cUF> <cStat> <xMotivo>.
 * A UF it does not list answers 107; a key it does not list answers 217.
 *
 * Uso: java stubs/SefazSimulador.java <porta> <pasta dos certificados> <senha> <arquivo de dados>
 * (the certificates come from stubs/certificados.sh)
 */

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public class SefazSimulador
{
    static File Dados = null;

    public static void main(String[] args) throws Exception
    {
        int nPorta = Integer.parseInt(args[0]);
        char[] Senha = args[2].toCharArray();
        Dados = new File(args[3]);

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(CarregaKeyStore(new File(args[1], "sefaz.p12"), Senha), Senha);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(CarregaKeyStore(new File(args[1], "confianca-sefaz.p12"), Senha));
        SSLContext Contexto = SSLContext.getInstance("TLSv1.2");
        Contexto.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        HttpsServer Servidor = HttpsServer.create(new InetSocketAddress("localhost", nPorta), 0);
        Servidor.setHttpsConfigurator(new HttpsConfigurator(Contexto) {
            public void configure(HttpsParameters params) {
                SSLParameters Parametros = Contexto.getDefaultSSLParameters();
                Parametros.setNeedClientAuth(true);
                params.setSSLParameters(Parametros);
            }
        });
        // Every path and SOAP action reach this one handler, which picks the query by its root
        // element. The real services each have their own address.
        Servidor.createContext("/", SefazSimulador::Responde);
        Servidor.start();
        System.out.println("SefazSimulador em https://localhost:" + nPorta + "/");
    }

    static KeyStore CarregaKeyStore(File Arquivo, char[] Senha) throws Exception
    {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream is = new FileInputStream(Arquivo)) {
            ks.load(is, Senha);
        }
        return ks;
    }

    static void Responde(HttpExchange Troca)
    {
        try {
            Document Pedido = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(Troca.getRequestBody());
            String cPedido = null;
            for (String cRaiz : new String[] {"consStatServ", "consStatServCte", "consSitNFe", "consSitCTe"}) {
                if (Pedido.getElementsByTagName(cRaiz).getLength() > 0) cPedido = cRaiz;
            }
            boolean lStatus = cPedido.startsWith("consStat");
            boolean lCTe = Pedido.getElementsByTagName("cteDadosMsg").getLength() > 0;
            String cProjeto = lCTe ? "cte" : "nfe";
            String cDoc = lCTe ? "CTe" : "NFe";

            /* UF para o status, chave para a situacao */
            String cChave = Pedido.getElementsByTagName(lStatus ? "cUF" : "ch" + cDoc).item(0).getTextContent().trim();
            String[] Resposta = lStatus ? new String[] {"107", "Serviço em Operação"}
                                        : new String[] {"217", "Rejeição: " + cDoc.replace("e", "-e") + " não consta na base de dados da SEFAZ"};
            for (String cLinha : Files.readAllLines(Dados.toPath(), StandardCharsets.UTF_8)) {
                String[] Campos = cLinha.trim().split("\\s+", 3);
                if (Campos.length == 3 && Campos[0].equals(cChave)) Resposta = new String[] {Campos[1], Campos[2]};
            }

            String cServico = ((Element) Pedido.getElementsByTagName(cProjeto + "DadosMsg").item(0)).getAttribute("xmlns");
            String cRetorno = "ret" + Character.toUpperCase(cPedido.charAt(0)) + cPedido.substring(1);
            String cXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body>"
                + "<" + cProjeto + "ResultMsg xmlns=\"" + cServico + "\">"
                + "<" + cRetorno + " xmlns=\"http://www.portalfiscal.inf.br/" + cProjeto + "\" versao=\"" + (lCTe ? "3.00" : "4.00") + "\">"
                + "<tpAmb>1</tpAmb><verAplic>SefazSimulador</verAplic>"
                + "<cStat>" + Resposta[0] + "</cStat><xMotivo>" + Resposta[1] + "</xMotivo>"
                + (lStatus ? "<cUF>" + cChave + "</cUF>" : "<ch" + cDoc + ">" + cChave + "</ch" + cDoc + ">")
                + "</" + cRetorno + "></" + cProjeto + "ResultMsg></soap12:Body></soap12:Envelope>";
            Envia(Troca, 200, cXml);
        } catch (Exception e) {
            e.printStackTrace();
            Envia(Troca, 500, e.toString());
        }
    }

    static void Envia(HttpExchange Troca, int nCodigo, String cTexto)
    {
        try (OutputStream os = Troca.getResponseBody()) {
            byte[] Corpo = cTexto.getBytes(StandardCharsets.UTF_8);
            Troca.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
            Troca.sendResponseHeaders(nCodigo, Corpo.length);
            os.write(Corpo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
