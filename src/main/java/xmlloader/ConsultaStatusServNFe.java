package xmlloader;

/* Status do servico de NF-e (NFeStatusServico4) da UF da chave, com o certificado A1 */
public class ConsultaStatusServNFe extends ConexaoSefaz
{
    public static String ConsultaSituacao(String[] args) throws Exception
    {
        // The cUF is also taken from the key, so the status asked for is that of the key's UF.
        return Envia("NFeStatusServico4", "nfeStatusServicoNF",
            "<consStatServ xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\"><tpAmb>1</tpAmb><cUF>"
            + ChaveNFE.substring(0, 2) + "</cUF><xServ>STATUS</xServ></consStatServ>", CertificadoA1());
    }
}
