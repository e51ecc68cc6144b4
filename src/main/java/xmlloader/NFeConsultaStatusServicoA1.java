package xmlloader;

import java.security.KeyStore;

/* Situacao da NF-e pela chave (NFeConsultaProtocolo4), com o certificado A1 */
public class NFeConsultaStatusServicoA1 extends ConexaoSefaz
{
    /**
     * The certificate file is read on every call; a wrong path or password throws before anything
     * is sent.
     */
    public static String ConsultaSituacao(String[] args) throws Exception
    {
        return ConsultaChave(CertificadoA1());
    }

    /* A mesma consulta serve ao token A3, com a chave do token como certificado do cliente */
    static String ConsultaChave(KeyStore Certificado) throws Exception
    {
        // The key store can be any store whose keys open with SenhaCertificado.
        return Envia("NFeConsultaProtocolo4", "nfeConsultaNF",
            "<consSitNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\"><tpAmb>1</tpAmb>"
            + "<xServ>CONSULTAR</xServ><chNFe>" + ChaveNFE + "</chNFe></consSitNFe>", Certificado);
    }
}
