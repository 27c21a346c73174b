<?xml version="1.0"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#" xmlns:dc="http://purl.org/dc/elements/1.1/">
	<xsl:template match="/">
		<rdf:RDF>
			<rdf:Description rdf:about="">
				<dc:title><xsl:value-of select="//*[local-name()='title']"/></dc:title>
			</rdf:Description>
		</rdf:RDF>
	</xsl:template>
</xsl:stylesheet>
