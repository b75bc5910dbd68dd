# Installs every driver of the extracted Skyport driver folder, asking for administrator rights.
$Folder = Join-Path (Get-Location) "ELSkyportDriver"
Get-ChildItem -Path $Folder -Filter *.inf -Recurse | ForEach-Object {
    Start-Process -FilePath "pnputil.exe" -ArgumentList "/add-driver", "`"$($_.FullName)`"", "/install" -Verb RunAs -Wait
}
