# Extracts the Skyport driver archive given as the first argument into the folder ELSkyportDriver
# beside it.
param([string]$ZipFile)
$Destination = Join-Path (Split-Path -Parent (Resolve-Path $ZipFile)) "ELSkyportDriver"
Expand-Archive -Path $ZipFile -DestinationPath $Destination -Force
