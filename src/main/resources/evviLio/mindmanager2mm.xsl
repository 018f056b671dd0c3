<?xml version="1.0" encoding="UTF-8"?>
<!--
	Wandelt das Document.xml einer MindManager-Map in die Knoten um, die EvviLio_Main importiert:
	ein map-Element mit einem verschachtelten node je Topic.
	Farben kommen als ffRRGGBB (Alpha zuerst) und werden als #RRGGBB geschrieben.
-->
<xsl:stylesheet version="1.0"
	xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:ap="http://schemas.mindjet.com/MindManager/Application/2003">
	<xsl:output method="xml" encoding="UTF-8"/>

	<xsl:template match="/">
		<map>
			<xsl:apply-templates select="ap:Map/ap:OneTopic/ap:Topic"/>
		</map>
	</xsl:template>

	<xsl:template match="ap:Topic">
		<node TEXT="{ap:Text/@PlainText}">
			<!-- ID nur, wenn das Topic eine OId hat: der Import erzeugt für jeden Knoten ohne ID selbst eine -->
			<xsl:for-each select="@OId">
				<xsl:attribute name="ID"><xsl:value-of select="."/></xsl:attribute>
			</xsl:for-each>
			<xsl:if test="ap:TopicViewGroup/ap:Collapsed/@Collapsed = 'true'">
				<xsl:attribute name="FOLDED">true</xsl:attribute>
			</xsl:if>
			<xsl:for-each select="ap:Hyperlink/@Url">
				<xsl:attribute name="LINK"><xsl:value-of select="."/></xsl:attribute>
			</xsl:for-each>
			<xsl:for-each select="ap:Color/@FillColor">
				<xsl:attribute name="BACKGROUND_COLOR">#<xsl:value-of select="substring(., 3)"/></xsl:attribute>
			</xsl:for-each>
			<xsl:for-each select="ap:Text/ap:Font/@Color">
				<xsl:attribute name="COLOR">#<xsl:value-of select="substring(., 3)"/></xsl:attribute>
			</xsl:for-each>
			<!-- die Notiz vor der Linienfarbe: der Import liest nur das erste der beiden Kinder -->
			<xsl:for-each select="ap:NotesGroup/ap:NotesXhtmlData/@PreviewPlainText">
				<richcontent TYPE="NOTE"><xsl:value-of select="."/></richcontent>
			</xsl:for-each>
			<xsl:for-each select="ap:Color/@LineColor">
				<edge COLOR="#{substring(., 3)}"/>
			</xsl:for-each>
			<!-- Beziehungen, die bei diesem Topic beginnen -->
			<xsl:for-each select="/ap:Map/ap:Relationships/ap:Relationship[ap:ConnectionGroup[@Index='0']/ap:Connection/ap:ObjectReference/@OIdRef = current()/@OId]">
				<arrowlink ID="{@OId}" DESTINATION="{ap:ConnectionGroup[@Index='1']/ap:Connection/ap:ObjectReference/@OIdRef}"/>
			</xsl:for-each>
			<xsl:apply-templates select="ap:SubTopics/ap:Topic"/>
		</node>
	</xsl:template>
</xsl:stylesheet>
