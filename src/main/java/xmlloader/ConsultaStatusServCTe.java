package xmlloader;

/* Status do servico de CT-e (CteStatusServico) da UF da chave, com o certificado A1 */
public class ConsultaStatusServCTe extends ConexaoSefaz
{
    public static String ConsultaSituacao(String[] args) throws Exception
    {
        // The body carries no cUF; the UF reaches the service only through the cteCabecMsg header
        // that Envia adds for Cte services.
        return Envia("CteStatusServico", "cteStatusServicoCT",
            "<consStatServCte xmlns=\"http://www.portalfiscal.inf.br/cte\" versao=\"3.00\"><tpAmb>1</tpAmb>"
            + "<xServ>STATUS</xServ></consStatServCte>", CertificadoA1());
    }
}
