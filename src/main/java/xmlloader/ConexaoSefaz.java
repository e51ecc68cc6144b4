package xmlloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/* Base das consultas aos web services da SEFAZ: os setters guardam os valores em campos estaticos que as
   consultas estaticas leem, e o envio SOAP 1.2 por HTTPS e feito uma vez aqui para as cinco consultas */
public class ConexaoSefaz
{
    /* Enderecos dos web services na pasta de configuracao: <servico>.<codigo da UF>=<endereco> */
    static final String ARQUIVO_ENDERECOS = "WebServicesSefaz.properties";

    /**
     * These are static, so there is one value per JVM. A setter called on any instance changes
     * what every consulta reads, so set them before each query.
     */
    static String ChaveNFE = null;
    static String SerieNFE = null;
    static String SerieCTE = null;
    static String SenhaCertificado = null;
    static String CaminhoCertificado = null;
    static String PastaConfig = null;

    public void setChaveNFE(String cChave)
    {
        ChaveNFE = cChave;
    }

    public void setSerieNFE(String cSerie)
    {
        SerieNFE = cSerie;
    }

    public void setSerieCTE(String cSerie)
    {
        SerieCTE = cSerie;
    }

    public void setSenhaCertificado(String cSenha)
    {
        SenhaCertificado = cSenha;
    }

    public void setCaminhoCertificado(String cCaminho)
    {
        CaminhoCertificado = cCaminho;
    }

    public void setPastaConfig(String cPasta)
    {
        PastaConfig = cPasta;
    }

    /* Certificado A1: arquivo PKCS#12 protegido pela senha do certificado */
    static KeyStore CertificadoA1() throws Exception
    {
        KeyStore Certificado = KeyStore.getInstance("PKCS12");
        try (InputStream is = new FileInputStream(CaminhoCertificado)) {
            Certificado.load(is, SenhaCertificado.toCharArray());
        }
        return Certificado;
    }

    /* Envia cConteudo ao servico da UF da chave (dois primeiros digitos) e devolve o XML de resposta.
       O certificado autentica o cliente; o servidor e conferido pelo trust store da JVM. */
    static String Envia(String cServico, String cOperacao, String cConteudo, KeyStore Certificado) throws Exception
    {
        // The first two digits of the key are the cUF, e.g. a key 3126... gives 31. A null or
        // one-character key throws here, before any connection is made.
        String cUF = ChaveNFE.substring(0, 2);
        Properties Enderecos = new Properties();
        // The file is read again on every call, so edited addresses take effect at once.
        // PastaConfig must already be set.
        try (Reader r = new InputStreamReader(new FileInputStream(new File(PastaConfig, ARQUIVO_ENDERECOS)), "UTF-8")) {
            Enderecos.load(r);
        }
        // The property name is the service plus the UF, e.g. NFeStatusServico4.31. A missing entry
        // gives null and the URL constructor then fails.
        URL Endereco = new URL(Enderecos.getProperty(cServico + "." + cUF));

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The keys open with the same password as the store: the A1 file password or the token
        // PIN.
        kmf.init(Certificado, SenhaCertificado.toCharArray());
        SSLContext Contexto = SSLContext.getInstance("TLSv1.2");
        // With null trust managers the JVM default trust store checks the server; the tests point
        // it at their own file.
        Contexto.init(kmf.getKeyManagers(), null, null);

        /* NF-e 4.00 dispensa o cabecalho; CT-e 3.00 informa a UF e a versao em cteCabecMsg */
        String cProjeto = cServico.startsWith("Cte") ? "cte" : "nfe";
        String cWsdl = "http://www.portalfiscal.inf.br/" + cProjeto + "/wsdl/" + cServico;
        String cEnvelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"
            + ("cte".equals(cProjeto) ? "<soap12:Header><cteCabecMsg xmlns=\"" + cWsdl + "\"><cUF>" + cUF
                + "</cUF><versaoDados>3.00</versaoDados></cteCabecMsg></soap12:Header>" : "")
            + "<soap12:Body><" + cProjeto + "DadosMsg xmlns=\"" + cWsdl + "\">" + cConteudo + "</" + cProjeto + "DadosMsg>"
            + "</soap12:Body></soap12:Envelope>";

        HttpsURLConnection Conexao = (HttpsURLConnection) Endereco.openConnection();
        // The factory is set on this connection only, so other HTTPS connections in the JVM keep
        // the default one.
        Conexao.setSSLSocketFactory(Contexto.getSocketFactory());
        Conexao.setRequestMethod("POST");
        Conexao.setDoOutput(true);
        Conexao.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8; action=\"" + cWsdl + "/" + cOperacao + "\"");
        try (OutputStream os = Conexao.getOutputStream()) {
            os.write(cEnvelope.getBytes("UTF-8"));
        }
        // An HTTP error status makes getInputStream throw IOException, so no fault body is
        // returned as text.
        try (InputStream is = Conexao.getInputStream()) {
            return new String(is.readAllBytes(), "UTF-8");
        }
    }
}
