package xmlloader;

/* Situacao do CT-e pela chave (CteConsulta), com o certificado A1 */
public class CTeConsultaStatusServicoA1 extends ConexaoSefaz
{
    public static String ConsultaSituacaoCTe(String[] args) throws Exception
    {
        // ChaveNFE holds the CT-e key here as well; Envia takes the UF from its first two digits.
        return Envia("CteConsulta", "cteConsultaCT",
            "<consSitCTe xmlns=\"http://www.portalfiscal.inf.br/cte\" versao=\"3.00\"><tpAmb>1</tpAmb>"
            + "<xServ>CONSULTAR</xServ><chCTe>" + ChaveNFE + "</chCTe></consSitCTe>", CertificadoA1());
    }
}
